package com.cysavio.meat.utils;

public final class MeatUtils
{

    // Accept any number and the maximum (which will be 100% on the int scale),
    // get the integer percentage that it represents.
    public static int intPercent(float val, int max)
    {
        // The result truncates toward zero, so intPercent(2, 3) gives 66.
        return (int)(val / (float)max * 100f);
    }
    public static int intPercent(int val, int max)
    {
        return intPercent((float)val, max);
    }

}
