package melvavo.styles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that paints a rounded background behind its icon and text
 */
public class RoundButton extends JButton {

    private final int arc;

    /**
     * @param icon icon of the button
     * @param arc rounding arc of the corners
     */
    public RoundButton(Icon icon, int arc) {
        super(icon);
        this.arc = arc;
        setBackground(new Color(45, 62, 68));
        // Keeps the look and feel from filling the full rectangle; paintComponent draws the
        // rounded fill instead.
        setContentAreaFilled(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy, so the hint and color don't carry over into super.paintComponent, which gets the
        // original g.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = getBackground();
        if (!isEnabled()) {
            fill = new Color(90, 100, 104);
        } else if (getModel().isPressed()) {
            fill = fill.darker();
        } else if (getModel().isRollover()) {
            fill = fill.brighter();
        }
        g2.setColor(fill);
        // One pixel less keeps the right and bottom edges inside the component.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.dispose();
        super.paintComponent(g);
    }
}
