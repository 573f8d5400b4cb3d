/*
 * Simulates a GPS receiver by walking an ExcursionTrack's points on its own thread and pushing
 * fixes to the provider's listeners. start spawns a thread that runs run, which turns the track
 * into Locations on first use and then steps between consecutive points in one-second increments.
 * dispatchLocation stamps each fix, may jitter it, stores it as the last known location, notifies
 * listeners and sleeps for the step's duration. A status with random satellite counts goes out at
 * most every 15 seconds, and the stopped flag set by stop or terminate ends all loops.
 */
package net.obdemex.sg.positioning2;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.data.ExcursionTrack;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.ops.MoveOp;
import net.obdemex.sg.log.SGLog;

public class DemoLocationProvider extends SGLocationManager.SGLocationProvider implements Runnable{

	/*
	 * Base speeds in m/s.
	 */
	public static final float PEDESTRIAN_SPEED = 1.39f;
	public static final float TRAM_SPEED = 8.33f;
	public static final float TRAM_SLOW_SPEED = 4.156f;

	public static final String PROVIDER_NAME = "demo";


	private List<Location> data;
	/**
	 * Speed in m/s; run replaces it with the track's km/h value, e.g. 5 km/h / 3.6 ≈ 1.39 m/s.
	 */
	private float base_speed = PEDESTRIAN_SPEED;
	private float accuracy = 5f; //meters

	private Location lastKnownLocation = null;
	private boolean stopped = false;
	private boolean paused = false;
	private final Object syncObject = new Object();

	private boolean randomize = true;
	private Random rnd = new Random();
	/**
	 * Period of the jitter cycle in ms; randomizeLocation maps each fix's timestamp modulo this
	 * onto a phase in [0, 2π).
	 */
	private long rndPeriod = 60 * 1000;
	private int maxRndMeters = 30;

	/**
	 * Starting at -1 makes the first segment of run send a GPS status immediately.
	 */
	private long lastGPSstatusTime = -1;
	private ExcursionTrack demoTrack = null;
	private ExcursiaService service = null;
	private boolean restartOnTrackEnd = false;

	public DemoLocationProvider(ExcursiaService service, ExcursionTrack demoTrack){
		super();
		this.service = service;
		setTrack(demoTrack);
	}

	private List<Location> pointsToLocation(Point[] track){
		List<Location> ret = new ArrayList<Location>(track.length);
		for(int i = 0; i < track.length; i++){
			Location l = new Location(PROVIDER_NAME);
			l.setLatitude(track[i].getLatitude());
			l.setLongitude(track[i].getLongitude());
			ret.add(l);
		}
		return ret;
	}

	public void pause(){
		paused = true;
	}

	public void unpause(){
		paused = false;
	}

	public void run(){

		// The conversion happens here on the worker thread, so a track set by setTrack is turned
		// into Locations only when the thread starts.
		if(data == null && demoTrack != null){ //get first demo track
			data = pointsToLocation(demoTrack.getTrackGeometry().getPoints());
			base_speed = demoTrack.getSpeed() / 3.6f; //getSpeed is in KM/H
			// A zero speed would make the estimates below infinite and the step distance zero, so
			// a segment could never finish; walking pace is used instead.
			if(base_speed == 0)
				base_speed = PEDESTRIAN_SPEED;
		}

		// An empty track leaves nothing to walk, so the thread ends without dispatching anything.
		if(data == null || data.isEmpty()){
			return;
		}

		while(!stopped){
			/*
			 * Cycle through data
			 */
			long sleep_seconds = 1; //seconds
			synchronized(syncObject){
				for(int i = 0; i < data.size() - 1; i++){

					if(stopped) break; //do not overshoot!

					// Interpolation between 'last' and 'next'
					Location last = data.get(i); //start with from
					Location next = data.get(i + 1);

					// Speed get from last-good or default
					float speed = base_speed;
					// After the first fix the speed comes from the last dispatched location, which
					// randomizeLocation varies, so step lengths follow the jitter.
					if(lastKnownLocation != null)
						speed = lastKnownLocation.getSpeed();

					/*
					 * Timer loop
					 */
					double dst = sleep_seconds * speed; //how much distance is safe to pass at once
					// Whole seconds needed to reach the next point; at a steady 1.39 m/s a 14 m
					// segment gives 10, and nine one-second steps run before the final hop.
					long estimate = (long)(last.distanceTo(next) / speed);

					while(estimate > sleep_seconds && !stopped){
						last = MoveOp.move(last, next, dst);
						dispatchLocation(last, last.bearingTo(next), sleep_seconds);

						estimate = (long)(last.distanceTo(next) / speed);
					}

					// The final hop dispatches the track vertex itself and sleeps only for the
					// remaining whole seconds.
					estimate = (long)(last.distanceTo(next) / speed);
					dispatchLocation(next, last.bearingTo(next), estimate);

					/*
					 * Dispatch a GPS status every 15 seconds
					 */
					if((System.currentTimeMillis() - lastGPSstatusTime) > 1000 * 15){
						lastGPSstatusTime = System.currentTimeMillis();
						dispatchStatus();
					}
				}

				// Once all segments are done, the main logic thread is restarted only if repeat is
				// on and it is in its started state; the outer loop walks the track again either
				// way.
				if(!stopped && restartOnTrackEnd && this.service.getMLT().getMLTState() == MainLogicThread.STATE_STARTED){
					this.service.getMLT().dbg_restart();
				}

			} //sync end
		} //main loop end
	}

	private Location randomizeLocation(Location source){
		Location loc = new Location(source);

		// Fixes take their phase from their timestamp, e.g. 15000 ms into a 60000 ms cycle gives
		// phase π/2.
		double phase = (double)(source.getTime() % rndPeriod);
		phase = Math.PI * 2 * phase / rndPeriod;

		source.getSpeed();
		// Speed varies with sin(p)+sin(2p) around the base speed
		float rand_speed = (float)(base_speed + (base_speed / 2) * (Math.sin(phase) + Math.sin(2 * phase)) / 2);

		// At phase π/2 the sum is 1, giving base + base/4, i.e. 1.25 × base speed.
		loc.setSpeed(rand_speed);

		int moveBearing = rnd.nextInt(360);
		// Direction is uniformly random, while the distance scales with a random fraction of
		// maxRndMeters times sin(phase), so it is zero at phases 0 and π and its sign follows the
		// sine.
		return MoveOp.move(loc, moveBearing, rnd.nextDouble() * Math.sin(phase) * maxRndMeters);
	}

	private void dispatchStatus(){
		SGLocationListener.SGGPSState state = new SGLocationListener.SGGPSState();
		state.fixed = true;
		state.satTotal = rnd.nextInt(5) + 5;
		// satTotal is 5 to 9, so satFixed falls between 3 and satTotal - 1.
		state.satFixed = rnd.nextInt(state.satTotal - 3) + 3; //no satFix below 3
		notifyStateListeners(state);
	}

	private void dispatchLocation(Location l, float bearing, float wait){
		l.setTime(System.currentTimeMillis());
		l.setBearing(bearing);
		// Each fix starts from base_speed; without randomize this is the speed run reads back.
		l.setSpeed(base_speed); //Overrides speed value
		l.setAccuracy(accuracy);

		if(randomize){
			SGLog.debug("L_ORG " + l);
			l = randomizeLocation(l);
			SGLog.debug("L_RND " + l);
		}

		lastKnownLocation = l;

		notifyLocationListeners(l);

		// wait is in seconds; this sleep paces the walk in real time.
		long sleep = (long)(1000 * wait);
		try{
			Thread.sleep(sleep);
		}
		catch(InterruptedException e){
			// An interrupt is only logged; the loop continues, and only stopped ends it.
			SGLog.e(getClass().getName(), e.getMessage(), e);
		}
	}

	public Location getLastKnownLocation(){
		return lastKnownLocation;
	}

	public void terminate(){
		stopped = true;
	}

	public float getSpeed(){
		return base_speed;
	}

	public void setSpeed(float speed){
		this.base_speed = speed;
	}

	public float getAccuracy(){
		return accuracy;
	}

	public void setAccuracy(float accuracy){
		this.accuracy = accuracy;
	}

	@Override
	void start(){
		// Each call creates a new thread running run against the same fields.
		Thread me = new Thread(this);
		me.start();
	}

	@Override
	void stop(){
		// Checked between steps and segments, so the thread ends after at most one more dispatch
		// and its sleep.
		stopped = true;
	}

	@Override
	boolean isStarted(){
		// Reports true until stopped is set, even before start has spawned the thread.
		return !stopped;
	}

	@Override
	boolean isFixed(){
		return true;
	}

	public ExcursionTrack getTrack(){
		return demoTrack;
	}

	private void setTrack(ExcursionTrack demoTrack){
		this.demoTrack = demoTrack;
		this.data = null; // will retransform it later
	}

	public boolean isRestartOnTrackEnd(){
		return restartOnTrackEnd;
	}

	public void setRestartOnTrackEnd(boolean restartOnTrackEnd){
		this.restartOnTrackEnd = restartOnTrackEnd;
	}

}
