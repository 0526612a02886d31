/*
 * Builds the global Substance skin from the bundled color-scheme resource. A main bundle colors
 * ordinary controls: active, enabled and disabled schemes are its base, with overrides for the
 * pressed, selected, rollover and border states. A window bundle colors title panes and headers.
 * The constructor ends by choosing the shaper and painters that draw with these schemes.
 */
package app.browser;

import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.SubstanceColorSchemeBundle;
import org.pushingpixels.substance.api.SubstanceSkin;
import org.pushingpixels.substance.api.SubstanceSlices;
import org.pushingpixels.substance.api.painter.border.FlatBorderPainter;
import org.pushingpixels.substance.api.painter.decoration.MatteDecorationPainter;
import org.pushingpixels.substance.api.painter.fill.MatteFillPainter;
import org.pushingpixels.substance.api.painter.highlight.ClassicHighlightPainter;
import org.pushingpixels.substance.api.shaper.ClassicButtonShaper;

/** Reverie's Substance skin, built from the bundled color schemes. */
public final class ReverieSkin extends SubstanceSkin {
    public ReverieSkin() {
        var stream = ReverieSkin.class.getResourceAsStream("/dev/solvovo/reverie/ui/reverie.colorschemes");
        if (stream == null) {
            throw new IllegalStateException("Missing color scheme resource /dev/solvovo/reverie/ui/reverie.colorschemes");
        }
        // Each new skin reads and parses the resource again; it does not share Palette's copy.
        var schemes = SubstanceSkin.getColorSchemes(stream);
        var backgroundScheme = schemes.get("Background");
        var enabledScheme = schemes.get("Enabled");
        var activeScheme = schemes.get("Active");
        var disabledScheme = schemes.get("Disabled");
        var pressedScheme = schemes.get("Pressed");
        var selectedScheme = schemes.get("Selected");
        var borderScheme = schemes.get("Border");
        var headerScheme = schemes.get("Header");
        // The constructor arguments are, in order, the active, enabled and disabled schemes.
        var mainBundle = new SubstanceColorSchemeBundle(activeScheme, enabledScheme, disabledScheme);
        mainBundle.registerColorScheme(pressedScheme, ComponentState.PRESSED_SELECTED, ComponentState.PRESSED_UNSELECTED);
        // Selected states use "Toggled" for the default association. The loop below gives tabs,
        // highlights and mark boxes in the same states the "Selected" scheme.
        mainBundle.registerColorScheme(schemes.get("Toggled"), ComponentState.SELECTED, ComponentState.ROLLOVER_SELECTED);
        var associationKinds = new SubstanceSlices.ColorSchemeAssociationKind[]{SubstanceSlices.ColorSchemeAssociationKind.TAB, SubstanceSlices.ColorSchemeAssociationKind.HIGHLIGHT, SubstanceSlices.ColorSchemeAssociationKind.MARK_BOX};
        for (var associationKind : associationKinds) {
            mainBundle.registerColorScheme(selectedScheme, associationKind, ComponentState.SELECTED, ComponentState.ROLLOVER_SELECTED);
        }
        // Hovering an unselected control already uses the selection scheme.
        mainBundle.registerColorScheme(selectedScheme, ComponentState.ROLLOVER_UNSELECTED);
        // Borders use their own scheme in every state except disabled, which keeps the bundle's
        // disabled scheme.
        mainBundle.registerColorScheme(borderScheme, SubstanceSlices.ColorSchemeAssociationKind.BORDER, ComponentState.ENABLED, ComponentState.DEFAULT, ComponentState.SELECTED, ComponentState.ROLLOVER_SELECTED, ComponentState.ROLLOVER_UNSELECTED, ComponentState.PRESSED_SELECTED, ComponentState.PRESSED_UNSELECTED);
        // One bundle serves several decoration areas; only the background scheme differs, here the
        // plain background for content and control panes.
        registerDecorationAreaSchemeBundle(mainBundle, backgroundScheme, SubstanceSlices.DecorationAreaType.NONE, SubstanceSlices.DecorationAreaType.CONTROL_PANE);
        // Toolbars and footers share the main bundle but get the header background.
        registerDecorationAreaSchemeBundle(mainBundle, headerScheme, SubstanceSlices.DecorationAreaType.TOOLBAR, SubstanceSlices.DecorationAreaType.FOOTER);
        // In title panes the header scheme serves as both the active and the enabled scheme, so
        // title controls blend with the bar.
        var windowBundle = new SubstanceColorSchemeBundle(headerScheme, headerScheme, disabledScheme);
        windowBundle.registerColorScheme(pressedScheme, ComponentState.PRESSED_SELECTED, ComponentState.PRESSED_UNSELECTED);
        windowBundle.registerColorScheme(selectedScheme, ComponentState.SELECTED, ComponentState.ROLLOVER_SELECTED, ComponentState.ROLLOVER_UNSELECTED);
        windowBundle.registerColorScheme(headerScheme, SubstanceSlices.ColorSchemeAssociationKind.BORDER, ComponentState.ENABLED);
        registerDecorationAreaSchemeBundle(windowBundle, headerScheme, SubstanceSlices.DecorationAreaType.PRIMARY_TITLE_PANE, SubstanceSlices.DecorationAreaType.SECONDARY_TITLE_PANE, SubstanceSlices.DecorationAreaType.HEADER);
        // These painter and shaper fields come from SubstanceSkin, which uses them to draw with
        // the bundles registered above.
        this.buttonShaper = new ClassicButtonShaper();
        this.fillPainter = new MatteFillPainter();
        this.decorationPainter = new MatteDecorationPainter();
        this.highlightPainter = new ClassicHighlightPainter();
        this.borderPainter = new FlatBorderPainter();
        this.highlightBorderPainter = new FlatBorderPainter();
    }

    @Override
    public String getDisplayName() {
        return "Reverie";
    }
}
