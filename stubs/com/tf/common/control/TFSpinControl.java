// Stand-in for the shared library's spin control: a number field with unit label and up/down arrows.
package com.tf.common.control;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import com.tf.common.event.ValueChangeEvent;
import com.tf.common.event.ValueChangeListener;

/** Fires ValueChangeEvent only on user edits (Enter, focus loss, arrow clicks), never on setters. */
public class TFSpinControl extends JComponent {
    public final JTextField textField = new JTextField(6);
    private final JLabel unitLabel = new JLabel();
    private final JButton up = new BasicArrowButton(SwingConstants.NORTH);
    private final JButton down = new BasicArrowButton(SwingConstants.SOUTH);
    private double value = Double.NaN;
    private double minimum = -Double.MAX_VALUE;
    private double maximum = Double.MAX_VALUE;
    private double step = 1;
    private int digits = 2;

    public TFSpinControl() {
        setLayout(new BorderLayout());
        JPanel arrows = new JPanel(new GridLayout(2, 1));
        up.setFocusable(false);
        down.setFocusable(false);
        arrows.add(up);
        arrows.add(down);
        JPanel east = new JPanel(new BorderLayout());
        east.add(unitLabel, BorderLayout.CENTER);
        east.add(arrows, BorderLayout.EAST);
        add(textField, BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
        up.addActionListener(e -> stepBy(step));
        down.addActionListener(e -> stepBy(-step));
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    commit();
                }
            }
        });
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
    }

    /** Shown value, rounded to the digits; NaN when blank. Uncommitted typing counts if it parses. */
    public double getCurrentValue() {
        double typed = parse(textField.getText());
        return Double.isNaN(typed) && !isBlank() ? value : typed;
    }

    public void setCurrentValue(double v) {
        value = round(v);
        textField.setText(format(value));
    }

    public void clear() {
        value = Double.NaN;
        textField.setText("");
    }

    public boolean isBlank() {
        return textField.getText().trim().isEmpty();
    }

    public void setMinimum(double min) {
        minimum = min;
    }

    public void setMaximum(double max) {
        maximum = max;
    }

    public void setStep(double step) {
        this.step = step;
    }

    public void setDigits(int digits) {
        this.digits = digits;
        setCurrentValue(value);
    }

    public void setUnitLabel(String unit) {
        unitLabel.setText(unit);
    }

    public String getUnitLabel() {
        return unitLabel.getText();
    }

    public void addValueChangeListener(ValueChangeListener l) {
        listenerList.add(ValueChangeListener.class, l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        unitLabel.setEnabled(enabled);
        up.setEnabled(enabled);
        down.setEnabled(enabled);
    }

    @Override
    public void requestFocus() {
        textField.requestFocus();
    }

    private void stepBy(double delta) {
        commit();
        double base = Double.isNaN(value) ? Math.max(0, minimum) : value;
        changeTo(round(Math.max(minimum, Math.min(maximum, base + delta))));
    }

    /** Takes the typed text as the value; unparsable text reverts to the last value. */
    private void commit() {
        double typed = parse(textField.getText());
        if (Double.isNaN(typed) && !isBlank()) {
            textField.setText(format(value));
            return;
        }
        changeTo(typed);
    }

    private void changeTo(double v) {
        double old = value;
        setCurrentValue(v);
        if (Double.compare(old, value) != 0) {
            ValueChangeEvent e = new ValueChangeEvent(this);
            for (ValueChangeListener l : listenerList.getListeners(ValueChangeListener.class)) {
                l.valueChanged(e);
            }
        }
    }

    /** The number at the start of the text (a typed unit may follow); NaN if none. */
    private double parse(String text) {
        String s = text.trim().replace(',', '.').replaceFirst("^([-+]?[0-9]*\\.?[0-9]*).*$", "$1");
        try {
            return s.isEmpty() ? Double.NaN : round(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private double round(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? v
                : BigDecimal.valueOf(v).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    private String format(double v) {
        return Double.isNaN(v) ? "" : BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }
}
