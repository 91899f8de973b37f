/*
 * Carries PosterSaver's background write result onto the UI thread. Mode 0 reports success and any
 * other mode reports failure; either one ends the pending save and answers its callback.
 */
package cn.quasabex.mobile;

public final class PosterResultTask implements Runnable {
	public final int mode;
	public final PosterSaver owner;
	public PosterResultTask(PosterSaver owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}
	@Override
	public final void run() {switch (mode) {
			case 0:
				PosterSaver.reportSaveSuccess(owner);
				break;
			default:
				PosterSaver.reportSaveFailure(owner);
				break;
			}
	}
}
