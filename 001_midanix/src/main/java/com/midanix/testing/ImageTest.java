/*
 * Measures how bright an image is and uses that to tell near-black frames and sudden changes in
 * brightness. The constructor can first shrink the image to a tenth of its size. It then walks
 * every pixel, averaging red, green and blue, and stores the mean over all pixels in avgRGB.
 * isNearBlack and isRGBVariant compare that mean with a threshold and with an earlier mean. main
 * runs this on one JPEG file and prints the results.
 */
package com.midanix.testing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageTest extends Component {
    private static final long serialVersionUID = 2303765295975146129L;
    /**
     * Means of 0 or 1 count as near black.
     */
    private int rgbThreshold = 2;
    private int totalPixels = 0;
    private int avgRGB = 0;

    public static void main(String[] args) {
        try {
            BufferedImage image = ImageIO.read(new File("screenshot.40.jpg"));
            ImageTest test = new ImageTest(image, false);
            System.out.println("Near Black? " + test.isNearBlack());
            System.out.println("RGBAvg: " + test.getAVGRGB());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

    }

    public boolean isNearBlack() {

        if (avgRGB < rgbThreshold) {
            return true;
        }
        return false;
    }

    public boolean isRGBVariant(int prevRGB) {
        // True only for a jump of more than 100 into a frame that is not near black: a previous
        // mean of 20 and a current mean of 150 differ by 130, so the result is true, while a
        // current mean of 0 or 1 is always false.
        if (Math.abs(prevRGB - avgRGB) > 100 && avgRGB >= this.rgbThreshold) {
            return true;
        }
        return false;
    }

    public int getAVGRGB() {
        return this.avgRGB;
    }

    public ImageTest(BufferedImage image, boolean resize) {
        if (resize) {
            int newWidth = 320;
            int newHeight = 180;
            // Each side becomes one tenth of the original, truncated, so 1920x1080 becomes
            // 192x108.
            newWidth = (int) (image.getWidth() * 0.1);
            newHeight = (int) (image.getHeight() * 0.1);
            Image imageResized = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
            // The scaled copy is drawn into a 5-6-5 bit RGB buffer, so colours are read back at
            // reduced precision.
            BufferedImage resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_USHORT_565_RGB);
            resized.getGraphics().drawImage(imageResized, 0, 0, null);
            marchThroughImage(resized);
        } else {
            marchThroughImage(image);
        }
    }

    /**
     * Use for testing
     * 
     * @param image
     */
    private void marchThroughImage(BufferedImage image) {
        // loop through pixels
        int w = image.getWidth(); // determines the x upperbound
        int h = image.getHeight(); // determines the y upperbound
        this.totalPixels = w * h;
        // One packed ARGB int per pixel, row by row, with a row stride of w.
        int[] dataBuffInt = image.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < dataBuffInt.length; i++) {
            // Color(int) ignores the alpha byte, so transparency does not change the mean.
            Color c = new Color(dataBuffInt[i]);
            int red = c.getRed();
            int green = c.getGreen();
            int blue = c.getBlue();
            // Integer division per pixel, so pure red (255, 0, 0) adds 85. avgRGB starts at 0 and
            // is used as the running sum, which is why this runs only once for each instance.
            int curAvg = (red + green + blue) / 3;
            this.avgRGB += curAvg;
        }
        // Truncating mean over all pixels: a sum of 300 over 200 pixels gives 1, which isNearBlack
        // reports as near black.
        this.avgRGB /= this.totalPixels;
    }
}
