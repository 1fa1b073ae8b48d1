package latte;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/*
 * Okno informacji o programie LattE
 */
public class Info extends JFrame {

    /** Creates new form Info */
    public Info() {
        initComponents();
        // Centring uses the packed size, so this call has to follow initComponents.
        setLocationRelativeTo(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        info_ico = new JLabel();
        info_name = new JLabel();
        info_copyright = new JLabel();
        info_close_but = new JButton();

        // Disposing rather than hiding is what makes windowClosed fire; without it the handler
        // below would not run and the first window would stay disabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("About LattE");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // The icon is looked up on the classpath, so the image must be packaged at this path for
        // the window to build.
        info_ico.setIcon(new ImageIcon(getClass().getResource("/latte/latte_ico_128.png")));

        // Style 1 is Font.BOLD and 0 below is Font.PLAIN.
        info_name.setFont(new Font("SansSerif", 1, 11));
        info_name.setText("LattE 1.3β");

        info_copyright.setFont(new Font("SansSerif", 0, 11));
        info_copyright.setText("(c) 2011 by J. Example");

        info_close_but.setFont(new Font("SansSerif", 0, 11));
        info_close_but.setText("Close");
        info_close_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                info_close_butActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(info_ico)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(info_name)
                    .addComponent(info_copyright)
                    .addComponent(info_close_but))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(info_ico)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(info_name)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(info_copyright)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(info_close_but)))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

private void info_close_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_info_close_butActionPerformed
    // dispose also fires windowClosed, so this button re-enables the first window by the same path
    // as the window's close control.
    dispose();
}//GEN-LAST:event_info_close_butActionPerformed

/**
 * Index 0 relies on the window to re-enable being first in getWindows order; the About test
 * expects that window to be Main.
 */
private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
    // Main wylacza pierwsze okno na czas wyswietlania informacji - tu je wlaczamy z powrotem
    getWindows()[0].setEnabled(true);
}//GEN-LAST:event_formWindowClosed

    // Variables declaration//GEN-BEGIN:variables
    private JButton info_close_but;
    private JLabel info_copyright;
    private JLabel info_ico;
    private JLabel info_name;
    // End of variables declaration//GEN-END:variables

}
