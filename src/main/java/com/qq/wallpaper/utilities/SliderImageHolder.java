package com.qq.wallpaper.utilities;

import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

/**
 * The list ActivityImageSlider pages through; a grid fills it with its own items before starting
 * the slider at the clicked position.
 */
public class SliderImageHolder {
    public static final ArrayList<Wallpaper> images = new ArrayList<>();
}
