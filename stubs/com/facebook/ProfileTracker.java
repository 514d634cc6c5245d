// Stand-in for the Facebook SDK's ProfileTracker: tracks profile changes from construction until stopTracking().
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
	private static final List<ProfileTracker> tracking = new CopyOnWriteArrayList<ProfileTracker>();

	public ProfileTracker() {
		tracking.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		tracking.remove(this);
	}

	static void profileChanged(Profile oldProfile, Profile currentProfile) {
		for (ProfileTracker tracker : tracking) {
			// The trackers are called at once on the caller's thread; the real SDK delivers the
			// change through a local broadcast.
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
		}
	}
}
