/*
 * Reads the named color schemes from a bundled resource once, when the class is initialized. It
 * copies the colors of each scheme it needs into an immutable ColorSet held in a public constant.
 * A missing resource, an unreadable resource or a missing scheme name throws IllegalStateException
 * during static initialization, so the first use of Palette fails.
 */
package app.browser;

import java.awt.Color;
import java.io.IOException;

import org.pushingpixels.substance.api.SubstanceSkin;

public final class Palette {
    /**
     * Must stay above the ColorSet constants. Static fields initialize in source order, and each
     * loadScheme call reads this field.
     */
    private static final SubstanceSkin.ColorSchemes schemes = loadSchemes();

    public static final Color tooltipBackground = new Color(0x0E09);
    public static final Color rowBackground = new Color(0xF4F2E9);
    public static final Color windowBorder = Color.BLACK;
    public static final Color secondaryBackground = new Color(0xD9D6CC);

    public static final ColorSet background = loadScheme("Background");
    public static final ColorSet enabled = loadScheme("Enabled");
    public static final ColorSet active = loadScheme("Active");
    public static final ColorSet pressed = loadScheme("Pressed");
    public static final ColorSet selected = loadScheme("Selected");
    public static final ColorSet disabled = loadScheme("Disabled");
    public static final ColorSet border = loadScheme("Border");
    public static final ColorSet header = loadScheme("Header");

    private Palette() {
    }

    /**
     * A plain holder with one public final field for each color that a Substance color scheme
     * exposes through its getters.
     */
    public static final class ColorSet {
        public final Color foreground;
        public final Color ultraLight;
        public final Color extraLight;
        public final Color light;
        public final Color mid;
        public final Color dark;
        public final Color ultraDark;
        public final Color line;
        public final Color selectionBackground;
        public final Color selectionForeground;
        public final Color backgroundFill;
        public final Color accentedBackgroundFill;
        public final Color textBackgroundFill;
        public final Color focusRing;
        public final Color separatorPrimary;
        public final Color separatorSecondary;
        public final Color mark;
        public final Color echo;

        /**
         * The parameter order must match the argument order in loadScheme, because every parameter
         * has the same Color type and a swap would compile silently.
         */
        public ColorSet(Color foreground, Color ultraLight, Color extraLight, Color light, Color mid, Color dark, Color ultraDark, Color line, Color selectionBackground, Color selectionForeground, Color backgroundFill, Color accentedBackgroundFill, Color textBackgroundFill, Color focusRing, Color separatorPrimary, Color separatorSecondary, Color mark, Color echo) {
            this.foreground = foreground;
            this.ultraLight = ultraLight;
            this.extraLight = extraLight;
            this.light = light;
            this.mid = mid;
            this.dark = dark;
            this.ultraDark = ultraDark;
            this.line = line;
            this.selectionBackground = selectionBackground;
            this.selectionForeground = selectionForeground;
            this.backgroundFill = backgroundFill;
            this.accentedBackgroundFill = accentedBackgroundFill;
            this.textBackgroundFill = textBackgroundFill;
            this.focusRing = focusRing;
            this.separatorPrimary = separatorPrimary;
            this.separatorSecondary = separatorSecondary;
            this.mark = mark;
            this.echo = echo;
        }
    }

    /**
     * Fails fast on a missing name, so a renamed scheme in the resource shows up at startup
     * instead of later as null colors.
     */
    private static ColorSet loadScheme(String name) {
        var scheme = schemes.get(name);
        if (scheme == null) {
            throw new IllegalStateException("Missing Reverie color scheme " + name);
        }
        return new ColorSet(scheme.getForegroundColor(), scheme.getUltraLightColor(), scheme.getExtraLightColor(), scheme.getLightColor(), scheme.getMidColor(), scheme.getDarkColor(), scheme.getUltraDarkColor(), scheme.getLineColor(), scheme.getSelectionBackgroundColor(), scheme.getSelectionForegroundColor(), scheme.getBackgroundFillColor(), scheme.getAccentedBackgroundFillColor(), scheme.getTextBackgroundFillColor(), scheme.getFocusRingColor(), scheme.getSeparatorPrimaryColor(), scheme.getSeparatorSecondaryColor(), scheme.getMarkColor(), scheme.getEchoColor());
    }

    private static SubstanceSkin.ColorSchemes loadSchemes() {
        // try-with-resources closes the stream after parsing; a null stream means the resource is
        // not on the classpath.
        try (var stream = Palette.class.getResourceAsStream("/dev/solvovo/reverie/ui/reverie.colorschemes")) {
            if (stream == null) {
                throw new IllegalStateException("Missing color scheme resource /dev/solvovo/reverie/ui/reverie.colorschemes");
            }
            return SubstanceSkin.getColorSchemes(stream);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read color scheme resource /dev/solvovo/reverie/ui/reverie.colorschemes", e);
        }
    }
}
