package com.cylalix.sc.imageedit.editimage.ui.imagezoom.easing;

/**
 * 缓动接口
 */
public interface Easing {
    /**
     * @param time  已消耗时间，即x轴
     * @param start 起始位置y
     * @param end   增加变化量
     * @param duration 持续时间
     * @return 位置，即y轴
     */
    public double easeOut(double time, double start, double end, double duration);
	
	/**
     * @param time  已消耗时间，即x轴
     * @param start 起始位置y
     * @param end   增加变化量
     * @param duration 持续时间
     * @return 位置，即y轴
     */
	public double easeIn(double time, double start, double end, double duration);
	
	/**
     * @param time  已消耗时间，即x轴
     * @param start 起始位置y
     * @param end   增加变化量
     * @param duration 持续时间
     * @return 位置，即y轴
     */
	public double easeInOut(double time, double start, double end, double duration);
}
