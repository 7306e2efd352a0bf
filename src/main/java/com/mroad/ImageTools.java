/*
 * Makes altered copies of images: it reads every pixel as ARGB, changes it, and builds a new image
 * that keeps the alpha.
 */
package com.mroad;

import javax.microedition.lcdui.Image;

// 图片工具：逐像素生成透明度或颜色改变后的副本。
public final class ImageTools {

    // 返回每个像素的透明度乘以 alpha/255 后的副本。
    public static Image withAlpha(Image image, int alpha) {
        int pixels[] = pixels(image);
        for (int i = 0; i < pixels.length; i++) {
            // An alpha of 128 turns opaque pixels to 128, and 255 leaves the image as it was.
            int a = (pixels[i] >>> 24) * alpha / 255;
            pixels[i] = (a << 24) | (pixels[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    // 返回变色副本：每个颜色分量除以 divisor，再按 tint 的同名分量缩放，透明度不变。
    public static Image recolor(Image image, int divisor, int tint) {
        int pixels[] = pixels(image);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i] & 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                // A channel of 200 with divisor 2 and a tint channel of 128 gives 100 * 128 / 255
                // = 50; a divisor of 0 throws ArithmeticException.
                int channel = (pixels[i] >> shift & 0xFF) / divisor;
                color |= (channel * (tint >> shift & 0xFF) / 255) << shift;
            }
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    // 读出图片的全部像素。
    protected static int[] pixels(Image image) {
        int pixels[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}
