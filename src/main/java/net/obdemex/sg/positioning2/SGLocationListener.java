/*
 * Callback contract between SGLocationManager and its clients: the manager reports accepted
 * locations and changed GPS states, each tagged with the tag of the provider that produced them.
 */
package net.obdemex.sg.positioning2;

import android.location.Location;

public interface SGLocationListener {
	/**
	 * Snapshot of one provider's GPS state; every field takes part in equals and hashCode, so the
	 * manager can tell whether a new state differs from the last one it sent.
	 */
	static final class SGGPSState {
		public boolean fixed = false;
		public int satFixed = 0;
		public int satTotal = 0;
		public String providerTag;
		public int providerState;
		
		@Override
		public String toString() {
			return "SGGPSState [fixed=" + fixed + ", satFixed=" + satFixed + ", satTotal=" + satTotal + ", providerTag=" + providerTag + ", providerState=" + providerState + "]";
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
			result = prime * result + (fixed ? 1231 : 1237);
			result = prime * result + providerState;
			result = prime * result +
					((providerTag == null) ? 0 : providerTag.hashCode());
			result = prime * result + satFixed;
			result = prime * result + satTotal;
			return result;
		}
				
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SGGPSState other = (SGGPSState) obj;
			if (fixed != other.fixed)
				return false;
			if (providerState != other.providerState)
				return false;
			// Two null tags count as equal.
			if (providerTag == null) {
				if (other.providerTag != null)
					return false;
			} else if (!providerTag.equals(other.providerTag))
				return false;
			if (satFixed != other.satFixed)
				return false;
			if (satTotal != other.satTotal)
				return false;
			return true;
		}
		
	}
	/**
	 * This method called when current gps state is changed
	 * @param state
	 */
	public void gpsStateChanged(String locationProviderTag, SGGPSState state);
	
	/**
	 * This method called when new location received
	 */
	public void locationUpdated(String locationProviderTag, Location currentLocation);
		
}
