package net.obdemex.sg;

import android.location.Location;

import java.util.Iterator;
import java.util.List;

import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.log.SGLog;

public class WalkStateHelper
{
  /**
   * Matches walks that have no UUID yet and a positive end time, so unfinished walks never match.
   */
  public static final CollectionsExt.Predicate<WalkState> READY_TO_SEND = new CollectionsExt.Predicate<WalkState>()
  {
    @Override
    public boolean matches( WalkState value )
    {
      return !value.hasUuid() && value.getEndTime() > 0;
    }
  };
  
  /**
   * Sets the walk IsGood property.
   * 
   * @return true if the walk is inside the boundary, lasted more than 20 minutes
   *         and has at least 10 excursions.
   */
  public static boolean setWalkIsGood( WalkState walk )
  {
    int excursionCount = 0;
    long walkTime = 0;
    boolean isGood = false;
    
    try
    {
      // If either read throws, the count or time stays 0, so the walk fails the thresholds below.
      excursionCount = walk.getExcursionHistoryIds().size();
      walkTime = walk.getWalkTime();
    }
    catch( Exception exc )
    {
      SGLog.error( "", exc );
    }
    
    // TIME_RATE_LIMIT is 20 minutes.
    isGood = walk.isInsideBoundary() && walkTime > SGConstants.TIME_RATE_LIMIT && excursionCount >= SGConstants.POI_COUNT_RATE_LIMIT;

    walk.setIsGood( isGood );
    return isGood;
  }

  /**
   * Stores and returns whether any path location intersects the boundary. A null path or geometry,
   * or an exception before a hit, gives false.
   */
  public static boolean setInsideBoundary( WalkState walk, Geometry geo )
  {
    List<Location> path = walk.getPath();
    boolean inside = false;
    
    if( walk.getPath() == null || geo == null )
    {
      // nothing to test without a path or a boundary
    }
    else
    {
      try
      {
        for( Location location : path )
        {
          if( IntersectionOp.intersects( geo, location ) )
          {
            inside = true;
            break;
          }

          // also test the point built from the location's coordinates
          if( IntersectionOp.intersects( geo, new Point( location.getLongitude(), location.getLatitude() ) ) )
          {
            inside = true;
            break;
          }
        }
      }
      catch( Exception exc )
      {
        SGLog.error( "", exc );
      }
    }
    
    walk.setInsideBoundary( inside );
    return inside;
  }
  
  /**
   * Sums the distances between consecutive locations, in metres. An empty or one-point path gives
   * 0.
   */
  public static float calculateWalkDistance( List<Location> path )
  {
    Location last = null;
    float distance = 0;

    for( Location point : path )
    {
      // get the distance from last to current then add that
      // to the overall distance of the walk
      if( last != null )
      {
        distance += (last.distanceTo( point ));
      }

      // make point the last
      last = point;
    }
    return distance;
  }
}
