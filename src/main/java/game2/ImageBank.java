package game2;

import kairo.android.ui.Frame;
import kairo.android.ui.Sprite;

/** A sheet under the header's names: its sprites as layouts and its images as frames (the same arrays). */
public class ImageBank {

    public Sprite[] layouts;
    public Frame[] frames;

    public ImageBank(Sheet sheet) {
        layouts = sheet.sprites;
        frames = sheet.images;
    }
}
