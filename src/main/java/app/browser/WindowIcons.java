/*
 * Reads one bundled PNG and returns square copies of it at the standard window-icon sizes. The
 * platform can then choose the best fit for title bars and task switchers. A missing or unreadable
 * image throws IllegalStateException.
 */
package app.browser;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Loads Reverie's window icon and scales it to several square sizes. */
final class WindowIcons {
    private WindowIcons() {
    }

    static List<Image> loadIcons() {
        var base = loadBaseIcon();
        // Each size is scaled straight from the original, not from the previous size. A non-square
        // source is stretched to fit.
        return Stream.of(16, 24, 32, 48, 64, 128, 256)
                .map(size -> scale(base, size))
                .collect(Collectors.toList());
    }

    private static BufferedImage loadBaseIcon() {
        try (var input = WindowIcons.class.getResourceAsStream("/dev/solvovo/reverie/ui/icons/reverie.png")) {
            if (input == null) {
                throw new IllegalStateException("Missing Reverie icon resource /dev/solvovo/reverie/ui/icons/reverie.png");
            }
            var image = ImageIO.read(input);
            // ImageIO.read returns null instead of throwing when no installed reader recognizes
            // the data.
            if (image == null) {
                throw new IllegalStateException("Reverie icon resource is not a readable image");
            }
            return image;
        } catch (IOException e) {
            throw new IllegalStateException("Could not load the Reverie window icon", e);
        }
    }

    private static Image scale(BufferedImage source, int size) {
        // ARGB keeps the source's transparency in every scaled copy.
        var scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        var graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(source, 0, 0, size, size, null);
        // Releases the graphics context once drawing is done; the returned image stays usable.
        graphics.dispose();
        return scaled;
    }
}
