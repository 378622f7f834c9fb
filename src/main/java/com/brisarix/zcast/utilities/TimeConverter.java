package com.brisarix.zcast.utilities;

public class TimeConverter {

	/**
	 * Function to convert milliseconds time to
	 * Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public static String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";
		String minutesString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		// 3725000 ms gives 1 h, 2 min and 5 s, printed as "01:02:05".
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			if ( hours < 10 ) {
				finalTimerString = "0" + hours + ":";
			} else {
				finalTimerString = hours + ":";
			}
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		if ( minutes < 10 ) {
			minutesString = "0" + minutes;
		} else {
			minutesString = "" + minutes;
		}

		finalTimerString = finalTimerString + minutesString + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}
}
