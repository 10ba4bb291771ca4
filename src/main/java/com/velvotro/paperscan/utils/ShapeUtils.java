/*
 * Builds GradientDrawable rectangle backgrounds at run time and sets them on a view. It offers a
 * solid fill with one radius or per-corner radii, or a multi-color gradient, each with an optional
 * stroke and an overall alpha. The shorter overloads fill in no stroke and full opacity, and every
 * variant returns quietly for a null view.
 */
package com.velvotro.paperscan.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ShapeUtils {


    public static void setRectangleShape(View target, int solid, float radius) {
        setRectangleShape(target, solid, radius, 0, 0,255);//通过动态设置 alpha 控制透明度，值在0-255之间，值越小越透明，0是完全透明，255是不透明

    }


    public static void setRectangleShape(View target, int solid, float radius,int strokeColor,int strokeWidth){

        setRectangleShape(target, solid, radius, strokeColor, strokeWidth,255) ;
    }

    /**
     * @param alpha 透明度 0-255
     */
    public static void setRectangleShape(View target, int solid, float radius,int strokeColor,int strokeWidth, int alpha){

        if(target == null)
            return;
        // Out-of-range alpha is clamped, so 300 becomes 255 and -5 becomes 0.
        if(alpha > 255) {
            alpha = 255;
        }else if(alpha < 0) {
            alpha = 0;
        }


        GradientDrawable shape = new GradientDrawable();
        shape.setColor(solid);
        shape.setCornerRadius(radius);

        // A stroke is drawn only for a positive width, and strokeColor is ignored otherwise.
        if(strokeWidth > 0){
            shape.setStroke(strokeWidth, strokeColor);
        }

        shape.setAlpha(alpha);

        target.setBackground(shape);
    }


    /**
     * radius holds the x and y radii for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, as GradientDrawable.setCornerRadii expects, so it needs eight
     * values.
     */
    public static void setRectangleShape(View target, int solid, float[] radius,int strokeColor,int strokeWidth, int alpha){

        if(target == null)
            return;
        if(alpha > 255) {
            alpha = 255;
        }else if(alpha < 0) {
            alpha = 0;
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(solid);
        shape.setCornerRadii(radius);

        if(strokeWidth > 0){
            shape.setStroke(strokeWidth, strokeColor);
        }

        shape.setAlpha(alpha);

        target.setBackground(shape);
    }


    /**
     * No solid color is set here. The fill is the colors array spread along orientation, so
     * LEFT_RIGHT runs from the first color at the left edge to the last at the right.
     */
    public static void setRectGradientShape(View target, float radius, int strokeColor, int strokeWidth, int alpha, int[] colors , GradientDrawable.Orientation orientation){

        if(target == null)
            return;
        if(alpha > 255) {
            alpha = 255;
        }else if(alpha < 0) {
            alpha = 0;
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(radius);

        if(strokeWidth > 0){
            shape.setStroke(strokeWidth, strokeColor);
        }

        shape.setAlpha(alpha);

        shape.setOrientation(orientation);
        shape.setColors(colors);

        target.setBackground(shape);
    }
}
