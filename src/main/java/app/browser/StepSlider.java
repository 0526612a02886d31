/*
 * The slider's own value is the index of a step, from 0 to one less than the number of steps,
 * while the caller works in step values. getCurrentStep maps the current index to its value, and
 * selectNearestStep maps a value back to the closest index. Labels are keyed by index, so label i
 * sits under step i.
 */
package app.browser;

import java.util.Hashtable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * A horizontal slider over explicit, labelled steps rather than a raw numeric range, so the
 * possible values read as the choices they are.
 */
public class StepSlider extends JSlider {

    private final List<Integer> steps;

    public StepSlider(List<Integer> stepValues, List<String> labels) {
        // The range is over indexes: steps 10, 25 and 50 give a minimum of 0 and a maximum of 2.
        super(0, stepValues.size() - 1, 0);
        if (stepValues.isEmpty() || stepValues.size() != labels.size()) {
            throw new IllegalArgumentException("Each slider step needs exactly one label");
        }
        this.steps = List.copyOf(stepValues);
        setOpaque(false);
        StyledLabel.applyLabelStyle(this);
        // Snapping with a tick spacing of 1 keeps the knob on whole indexes, so getValue is always
        // a valid position in steps.
        setSnapToTicks(true);
        setMajorTickSpacing(1);
        setPaintTicks(true);

        Hashtable<Integer, JComponent> labelTable = new Hashtable<>();
        for (int i = 0; i < labels.size(); i++) {
            labelTable.put(i, new StyledLabel(labels.get(i)));
        }
        setLabelTable(labelTable);
        setPaintLabels(true);
    }

    public int getCurrentStep() {
        return steps.get(getValue());
    }

    /**
     * Steps need not be sorted, since every step is compared. Because the comparison is strict, a
     * tie goes to the earlier step: with steps 10 and 20, a value of 15 selects index 0.
     */
    public void selectNearestStep(int value) {
        int best = 0;
        for (int i = 1; i < steps.size(); i++) {
            if (Math.abs(steps.get(i) - value) < Math.abs(steps.get(best) - value)) {
                best = i;
            }
        }
        setValue(best);
    }
}
