package net.dallania.gadget.beans;

/**
 * Playback state of the voicemail detail screen: progress and "mm:ss" seek and total times.
 */
public class VoiceMailProgressBean {

	private int currentProgress;
	private String seekTime;
	private String totalTime;

	public int getCurrentProgress() {
		return currentProgress;
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

	public String getSeekTime() {
		return seekTime;
	}

	public void setSeekTime(String seekTime) {
		this.seekTime = seekTime;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}
}
