/*
 * Integer codes 0 to 4 naming the values a graph can show. They are plain constants, not an enum.
 */
package chart;

/**
 * The values a page's graph can show.
 */
public class ChartType {
    public static final int STEPS = 0;
    public static final int CALORIES = 1;
    public static final int DISTANCE = 2;
    public static final int DURATION = 3;
    public static final int SPEED = 4;
}
