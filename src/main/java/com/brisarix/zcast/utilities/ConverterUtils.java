/*
 * Converts between playback speeds and slider positions 0 to 25, one 0.1x step each from 0.5x to
 * 3.0x, and turns a speed into a label. intToFloat and floatToInt use the same float literals, so
 * floatToInt(intToFloat(p)) returns p for every p from 0 to 25.
 */
package com.brisarix.zcast.utilities;

public class ConverterUtils {

    /**
     * Rounds to one decimal in the default locale, so 1.5f gives "1.5x", and a locale with comma
     * decimals gives "1,5x".
     */
    public static String floatToString(float speed) {
        return String.format("%.1f", speed) + "x";
    }

    /**
     * Position p maps to 0.5 + 0.1 × p, so 10 gives 1.5f. Position 5, and any position below 0 or
     * above 25, keeps the starting value 1.0f.
     */
    public static float intToFloat(int progress) {
        float speed = 1.0f;
        switch (progress) {

            case 0:
                speed = 0.5f;
                break;

            case 1:
                speed = 0.6f;
                break;

            case 2:
                speed = 0.7f;
                break;

            case 3:
                speed = 0.8f;
                break;

            case 4:
                speed = 0.9f;
                break;

            case 5:
                // X1.0
                break;

            case 6:
                speed = 1.1f;
                break;

            case 7:
                speed = 1.2f;
                break;

            case 8:
                speed = 1.3f;
                break;

            case 9:
                speed = 1.4f;
                break;

            case 10:
                speed = 1.5f;
                break;

            case 11:
                speed = 1.6f;
                break;

            case 12:
                speed = 1.7f;
                break;

            case 13:
                speed = 1.8f;
                break;

            case 14:
                speed = 1.9f;
                break;

            case 15:
                speed = 2.0f;
                break;

            case 16:
                speed = 2.1f;
                break;

            case 17:
                speed = 2.2f;
                break;

            case 18:
                speed = 2.3f;
                break;

            case 19:
                speed = 2.4f;
                break;

            case 20:
                speed = 2.5f;
                break;

            case 21:
                speed = 2.6f;
                break;

            case 22:
                speed = 2.7f;
                break;

            case 23:
                speed = 2.8f;
                break;

            case 24:
                speed = 2.9f;
                break;

            case 25:
                speed = 3.0f;
                break;
        }

        return speed;
    }

    /**
     * Matches by exact float equality against the literals that intToFloat returns, so a speed
     * produced by arithmetic such as 0.5f + 0.1f * 3 may match none of them.
     */
    public static int floatToInt(float value) {
        // An unmatched value returns 2, the position for 0.7x, not 5, the position intToFloat maps
        // to 1.0x.
        int position = 2;
        if (value == 0.5f) {
            position = 0;
        } else if (value == 0.6f) {
            position = 1;
        } else if (value == 0.7f) {
            position = 2;
        } else if (value == 0.8f) {
            position = 3;
        } else if (value == 0.9f) {
            position = 4;
        } else if (value == 1.0f) {
            position = 5;
        } else if (value == 1.1f) {
            position = 6;
        } else if (value == 1.2f) {
            position = 7;
        } else if (value == 1.3f) {
            position = 8;
        } else if (value == 1.4f) {
            position = 9;
        } else if (value == 1.5f) {
            position = 10;
        } else if (value == 1.6f) {
            position = 11;
        } else if (value == 1.7f) {
            position = 12;
        } else if (value == 1.8f) {
            position = 13;
        } else if (value == 1.9f) {
            position = 14;
        } else if (value == 2.0f) {
            position = 15;
        } else if (value == 2.1f) {
            position = 16;
        } else if (value == 2.2f) {
            position = 17;
        } else if (value == 2.3f) {
            position = 18;
        } else if (value == 2.4f) {
            position = 19;
        } else if (value == 2.5f) {
            position = 20;
        } else if (value == 2.6f) {
            position = 21;
        } else if (value == 2.7f) {
            position = 22;
        } else if (value == 2.8f) {
            position = 23;
        } else if (value == 2.9f) {
            position = 24;
        } else if (value == 3.0f) {
            position = 25;
        }

        return position;
    }
}
