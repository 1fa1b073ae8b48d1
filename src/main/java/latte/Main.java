/*
 * Turns a CIF crystal structure into quantum-chemistry input files, and later combines energies
 * from the output files into a lattice energy. The save handler parses the CIF and expands the
 * asymmetric unit with each symmetry operation through a script engine. It converts the result to
 * Cartesian coordinates and writes single-molecule, periodic-cell and pair inputs, finding pairs
 * shell by shell within the radius slider. The calculate handler reads the energies back, derives
 * Z and a simple lattice energy, then adds per-pair MP2-minus-DFT corrections, optionally limited
 * by a distance cutoff. The two stages are linked through a file naming scheme; all state lives in
 * Swing components, and messages go to the console through out.
 */
package latte;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;

/*
 * Glowna klasa programu LattE
 */
public class Main extends JFrame {

    /** Creates new form Main */
    public Main() {
        // Ustawienie systemowego Look'n'Fela
        try {
            // The look and feel is set before initComponents so every component created there
            // picks it up; a failure is only printed to standard output and the default look
            // stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Error setting LAF: " + e);
        }
        // Builds and lays out every component and ends with pack, so the frame has its final
        // preferred size once this returns.
        initComponents();
        // Centring comes after pack because it uses the packed size; with a null argument the
        // window is centred on the screen.
        setLocationRelativeTo(null);
        ArrayList<Image> iconImages = new ArrayList<Image>();
        // One icon per listed size is loaded from the classpath so the platform can pick the best
        // fit; getResource gives null for a resource it cannot find and ImageIcon cannot be built
        // from null, so every listed size must be packaged with the program.
        int icoSizes[] = {256, 128, 96, 64, 48, 32, 24, 16, 14, 10, 8};
        for (int i = 0; i < icoSizes.length; i++) {
            iconImages.add(new ImageIcon(getClass().getResource("/latte/latte_ico_" + icoSizes[i] + ".png")).getImage());
        }
        setIconImages(iconImages);
        // The banner is written through out, so it is the first text in the console pane and every
        // later message is appended below it.
        out("----------------------------------");
        out("       Welcome to LattE 1.2b      ");
        out("----------------------------------");
        out("         (c) 2011 by J. Example");
        out("");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created first and configured afterwards; the layout code further down
        // refers to each of them, so every field must exist before the GroupLayout groups are
        // built.
        panel = new JTabbedPane();
        panel_gaussian = new JPanel();
        input_cif_e = new JLabel();
        input_cif = new JTextField();
        input_cif_but = new JButton();
        radius_e = new JLabel();
        radius = new JSlider();
        dft_mol_e = new JLabel();
        dft_mol_c = new JScrollPane();
        dft_mol = new JTextPane();
        mp2_mol_e = new JLabel();
        mp2_mol_c = new JScrollPane();
        mp2_mol = new JTextPane();
        dft_000_e = new JLabel();
        dft_000_c = new JScrollPane();
        dft_000 = new JTextPane();
        mp2_000_e = new JLabel();
        mp2_000_c = new JScrollPane();
        mp2_000 = new JTextPane();
        dft_cry_e = new JLabel();
        dft_cry_c = new JScrollPane();
        dft_cry = new JTextPane();
        out_format = new JComboBox();
        save_but = new JButton();
        panel_calculate = new JPanel();
        calculate_e = new JLabel();
        in_format = new JComboBox();
        autocomplete = new JCheckBox();
        out_dft_mol_e = new JLabel();
        out_dft_mol = new JTextField();
        out_dft_mol_but = new JButton();
        out_mp2_mol_e = new JLabel();
        out_mp2_mol = new JTextField();
        out_mp2_mol_but = new JButton();
        out_dft_cry_e = new JLabel();
        out_dft_cry = new JTextField();
        out_dft_cry_but = new JButton();
        cutoff_e = new JLabel();
        cutoff = new JSlider();
        out_dft_000_e = new JLabel();
        out_dft_000_c = new JScrollPane();
        out_dft_000 = new JList();
        out_dft_000_but = new JButton();
        out_mp2_000_e = new JLabel();
        out_mp2_000_c = new JScrollPane();
        out_mp2_000 = new JList();
        out_mp2_000_but = new JButton();
        calculate_but = new JButton();
        console_c = new JScrollPane();
        console = new JTextPane();
        this.menu = new JMenuBar();
        topmenu_file = new JMenu();
        menu_quit = new JMenuItem();
        topmenu_help = new JMenu();
        menu_help = new JMenuItem();
        menu_update = new JMenuItem();
        menu_about = new JMenuItem();

        // Closing the window ends the whole JVM, the same effect as the Quit menu item.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("LattE 1.3β");
        // The frame cannot be shrunk below 800 by 400 pixels, while pack at the end picks the
        // preferred size.
        setMinimumSize(new Dimension(800, 400));

        panel.setFont(new Font("SansSerif", 0, 11));

        input_cif_e.setFont(new Font("SansSerif", 0, 11));
        input_cif_e.setText("Specify path to input CIF file:");

        input_cif.setFont(new Font("SansSerif", 0, 11));

        input_cif_but.setFont(new Font("SansSerif", 0, 11));
        input_cif_but.setIcon(new ImageIcon(getClass().getResource("/latte/Search_16x16.png")));
        input_cif_but.setText("Browse");
        input_cif_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                input_cif_butActionPerformed(evt);
            }
        });

        radius_e.setFont(new Font("SansSerif", 0, 11));
        // The initial label text must agree with the slider value set just below;
        // radiusStateChanged rewrites it on every move, and the save handler reads the slider
        // itself, never this label.
        radius_e.setText("Search for molecules in 6 Å radius...");

        // The slider minimum stays at the JSlider default of 0, so the radius ranges from 0 to 20
        // in whole ångström steps.
        radius.setMaximum(20);
        radius.setToolTipText("");
        radius.setValue(6);
        radius.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                radiusStateChanged(evt);
            }
        });

        dft_mol_e.setFont(new Font("SansSerif", 0, 11));
        dft_mol_e.setText("Single molecule DFT:");

        dft_mol.setFont(new Font("Monospaced", 0, 11));
        // Each line of this template becomes one header line of the generated single-molecule DFT
        // file; the save handler reads the pane's current text, so user edits take effect on the
        // next save.
        dft_mol.setText("%nproc=8\n%mem = 128MW\n# B3LYP/6-31G(d,p)\n# maxdisk = 16GB");
        dft_mol_c.setViewportView(dft_mol);

        mp2_mol_e.setFont(new Font("SansSerif", 0, 11));
        mp2_mol_e.setText("Single molecule MP2:");

        mp2_mol.setFont(new Font("Monospaced", 0, 11));
        // Header template for the single-molecule MP2 file, read line by line into preambleMP2 at
        // save time.
        mp2_mol.setText("%nproc=8\n%mem = 128MW\n# MP2/6-31G(d,p)\n# maxdisk = 16GB");
        mp2_mol_c.setViewportView(mp2_mol);

        dft_000_e.setFont(new Font("SansSerif", 0, 11));
        dft_000_e.setText("DFT pairs:");

        dft_000.setFont(new Font("Monospaced", 0, 11));
        // Header template shared by every DFT pair file; it is loaded into preambleDFT just before
        // the neighbour search starts.
        dft_000.setText("%nproc=8\n%mem = 512MW\n# B3LYP/6-31G(d,p)\n# maxdisk = 32GB");
        dft_000_c.setViewportView(dft_000);

        mp2_000_e.setFont(new Font("SansSerif", 0, 11));
        mp2_000_e.setText("MP2 pairs:");

        mp2_000.setFont(new Font("Monospaced", 0, 11));
        // Header template shared by every MP2 pair file, loaded together with the DFT pair
        // template before the search.
        mp2_000.setText("%nproc=8\n%mem = 512MW\n# MP2/6-31G(d,p)\n# maxdisk = 32GB");
        mp2_000_c.setViewportView(mp2_000);

        dft_cry_e.setFont(new Font("SansSerif", 0, 11));
        dft_cry_e.setText("Periodic DFT:");

        dft_cry.setFont(new Font("Monospaced", 0, 11));
        // Header template for the periodic-cell DFT file, which lists the atoms of one unit cell
        // followed by the lattice vectors.
        dft_cry.setText("%nproc=8\n%mem = 4GW\n# B3LYP/3-21G*\n# maxdisk = 128GB");
        dft_cry_c.setViewportView(dft_cry);

        out_format.setFont(new Font("SansSerif", 0, 11));
        // The chosen entry decides both the extension of every generated file, lower-cased such as
        // .gjf, and the line ending: COM gives \n and GJF gives \r\n.
        out_format.setModel(new DefaultComboBoxModel(new String[] { "GJF", "COM" }));
        out_format.setToolTipText("Type of input Gaussian files");
        out_format.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                out_formatItemStateChanged(evt);
            }
        });

        save_but.setFont(new Font("SansSerif", 0, 11));
        save_but.setIcon(new ImageIcon(getClass().getResource("/latte/Save_16x16.png")));
        // The label starts as Save GJF files... to match the first combo entry;
        // out_formatItemStateChanged keeps it in step afterwards.
        save_but.setText("Save GJF files...");
        save_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                save_butActionPerformed(evt);
            }
        });

        // The first tab stacks the CIF path row, the radius label and slider, the five header
        // templates side by side and the save row; the template scroll panes stretch with the
        // window while labels keep their preferred size.
        GroupLayout panel_gaussianLayout = new GroupLayout(panel_gaussian);
        panel_gaussian.setLayout(panel_gaussianLayout);
        panel_gaussianLayout.setHorizontalGroup(
            panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panel_gaussianLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(input_cif_e)
                    .addGroup(panel_gaussianLayout.createSequentialGroup()
                        .addComponent(input_cif, GroupLayout.DEFAULT_SIZE, 608, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(input_cif_but))
                    .addComponent(radius_e)
                    .addGroup(Alignment.TRAILING, panel_gaussianLayout.createSequentialGroup()
                        .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(dft_mol_e)
                            .addComponent(dft_mol_c, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(mp2_mol_e)
                            .addComponent(mp2_mol_c, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(panel_gaussianLayout.createSequentialGroup()
                                .addComponent(dft_000_c, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED))
                            .addGroup(panel_gaussianLayout.createSequentialGroup()
                                .addComponent(dft_000_e)
                                .addGap(92, 92, 92)))
                        .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(mp2_000_e)
                            .addComponent(mp2_000_c, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(dft_cry_e)
                            .addComponent(dft_cry_c, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 139, Short.MAX_VALUE)))
                    .addGroup(Alignment.TRAILING, panel_gaussianLayout.createSequentialGroup()
                        .addComponent(save_but, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(out_format, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(radius, GroupLayout.DEFAULT_SIZE, 705, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the five template labels share one baseline and the five scroll panes share
        // one stretchable row, so they all grow together when the window gets taller.
        panel_gaussianLayout.setVerticalGroup(
            panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panel_gaussianLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(input_cif_e)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(input_cif, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(input_cif_but))
                .addGap(18, 18, 18)
                .addComponent(radius_e)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(radius, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(dft_mol_e)
                    .addComponent(mp2_mol_e)
                    .addComponent(dft_cry_e)
                    .addComponent(dft_000_e)
                    .addComponent(mp2_000_e))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(dft_000_c, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                    .addComponent(mp2_mol_c, Alignment.TRAILING, 0, 158, Short.MAX_VALUE)
                    .addComponent(dft_mol_c, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                    .addComponent(mp2_000_c, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                    .addComponent(dft_cry_c, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_gaussianLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(save_but)
                    .addComponent(out_format, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The first tab added gets index 0 and is the one shown at start.
        panel.addTab("Prepare Gaussian files", new ImageIcon(getClass().getResource("/latte/gaussian.png")), panel_gaussian);

        calculate_e.setFont(new Font("SansSerif", 0, 11));
        calculate_e.setText("Specify path to Gaussian's OUT output files...");

        in_format.setFont(new Font("SansSerif", 0, 11));
        // The selected entry is lower-cased into the extension used by every browse filter, by
        // autocompletion and by the pair list scans, so OUT gives .out and LOG gives .log.
        in_format.setModel(new DefaultComboBoxModel(new String[] { "OUT", "LOG" }));
        in_format.setToolTipText("Type of output Gaussian files");
        in_format.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                in_formatItemStateChanged(evt);
            }
        });

        autocomplete.setFont(new Font("SansSerif", 0, 11));
        // Autocompletion is on by default, so picking any one single-molecule or periodic output
        // file also tries to fill the other two fields and both pair lists.
        autocomplete.setSelected(true);
        autocomplete.setText("Autocompletion");

        out_dft_mol_e.setFont(new Font("SansSerif", 0, 11));
        out_dft_mol_e.setText("Single molecule DFT:");

        out_dft_mol.setFont(new Font("SansSerif", 0, 11));

        out_dft_mol_but.setFont(new Font("SansSerif", 0, 11));
        out_dft_mol_but.setIcon(new ImageIcon(getClass().getResource("/latte/Search_16x16.png")));
        out_dft_mol_but.setText("Browse");
        out_dft_mol_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                out_dft_mol_butActionPerformed(evt);
            }
        });

        out_mp2_mol_e.setFont(new Font("SansSerif", 0, 11));
        out_mp2_mol_e.setText("Single molecule MP2:");

        out_mp2_mol.setFont(new Font("SansSerif", 0, 11));

        out_mp2_mol_but.setFont(new Font("SansSerif", 0, 11));
        out_mp2_mol_but.setIcon(new ImageIcon(getClass().getResource("/latte/Search_16x16.png")));
        out_mp2_mol_but.setText("Browse");
        out_mp2_mol_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                out_mp2_mol_butActionPerformed(evt);
            }
        });

        out_dft_cry_e.setFont(new Font("SansSerif", 0, 11));
        out_dft_cry_e.setText("Periodic DFT:");

        out_dft_cry.setFont(new Font("SansSerif", 0, 11));

        out_dft_cry_but.setFont(new Font("SansSerif", 0, 11));
        out_dft_cry_but.setIcon(new ImageIcon(getClass().getResource("/latte/Search_16x16.png")));
        out_dft_cry_but.setText("Browse");
        out_dft_cry_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                out_dft_cry_butActionPerformed(evt);
            }
        });

        cutoff_e.setFont(new Font("SansSerif", 0, 11));
        // The initial text matches the slider's starting value of 0, which the calculate handler
        // treats as no cutoff.
        cutoff_e.setText("Use 0 Å cutoff (0 = no cutoff)...");

        cutoff.setFont(new Font("SansSerif", 0, 11));
        // Range 0 to 20; the calculate handler compares this value with each pair's Rmin only when
        // it is above 0.
        cutoff.setMaximum(20);
        cutoff.setValue(0);
        cutoff.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                cutoffStateChanged(evt);
            }
        });

        out_dft_000_e.setFont(new Font("SansSerif", 0, 11));
        out_dft_000_e.setText("DFT pairs:");

        out_dft_000.setFont(new Font("SansSerif", 0, 11));
        // The list shows File objects added by the pair browse handlers or by openFile, and its
        // model is replaced as a whole on each new selection.
        out_dft_000_c.setViewportView(out_dft_000);

        out_dft_000_but.setFont(new Font("SansSerif", 0, 11));
        out_dft_000_but.setIcon(new ImageIcon(getClass().getResource("/latte/Search_16x16.png")));
        out_dft_000_but.setText("Browse");
        out_dft_000_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                out_dft_000_butActionPerformed(evt);
            }
        });

        out_mp2_000_e.setFont(new Font("SansSerif", 0, 11));
        out_mp2_000_e.setText("MP2 pairs:");

        out_mp2_000.setFont(new Font("SansSerif", 0, 11));
        out_mp2_000_c.setViewportView(out_mp2_000);

        out_mp2_000_but.setFont(new Font("SansSerif", 0, 11));
        out_mp2_000_but.setIcon(new ImageIcon(getClass().getResource("/latte/Search_16x16.png")));
        out_mp2_000_but.setText("Browse");
        out_mp2_000_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                out_mp2_000_butActionPerformed(evt);
            }
        });

        calculate_but.setFont(new Font("SansSerif", 0, 11));
        calculate_but.setIcon(new ImageIcon(getClass().getResource("/latte/compute.png")));
        calculate_but.setText("Calculate lattice energy");
        calculate_but.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                calculate_butActionPerformed(evt);
            }
        });

        // The second tab keeps the three single-file rows on the left and the cutoff slider, both
        // pair lists and their buttons on the right, with the calculate button across the bottom.
        GroupLayout panel_calculateLayout = new GroupLayout(panel_calculate);
        panel_calculate.setLayout(panel_calculateLayout);
        panel_calculateLayout.setHorizontalGroup(
            panel_calculateLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panel_calculateLayout.createSequentialGroup()
                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panel_calculateLayout.createSequentialGroup()
                        .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(panel_calculateLayout.createSequentialGroup()
                                .addGap(19, 19, 19)
                                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(panel_calculateLayout.createSequentialGroup()
                                        .addComponent(out_dft_cry, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(out_dft_cry_but, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE))
                                    .addGroup(Alignment.TRAILING, panel_calculateLayout.createSequentialGroup()
                                        .addComponent(out_mp2_mol, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(out_mp2_mol_but))
                                    .addComponent(out_dft_cry_e)))
                            .addGroup(panel_calculateLayout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(out_dft_mol_e)
                                    .addGroup(panel_calculateLayout.createSequentialGroup()
                                        .addComponent(in_format, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(autocomplete))
                                    .addGroup(panel_calculateLayout.createSequentialGroup()
                                        .addComponent(out_dft_mol, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(out_dft_mol_but, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE))
                                    .addComponent(out_mp2_mol_e)))
                            .addGroup(panel_calculateLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(calculate_e)))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(cutoff_e)
                            .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(cutoff, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 312, GroupLayout.PREFERRED_SIZE)
                                .addGroup(Alignment.TRAILING, panel_calculateLayout.createSequentialGroup()
                                    .addComponent(out_dft_000_c, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(out_mp2_000_c, GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)))
                            .addGroup(panel_calculateLayout.createSequentialGroup()
                                .addComponent(out_dft_000_e)
                                .addGap(101, 101, 101)
                                .addComponent(out_mp2_000_e))))
                    .addGroup(Alignment.TRAILING, panel_calculateLayout.createSequentialGroup()
                        .addGap(403, 403, 403)
                        .addComponent(out_dft_000_but, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(out_mp2_000_but, GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, panel_calculateLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(calculate_but, GroupLayout.DEFAULT_SIZE, 705, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // linkSize gives the three Browse buttons one common width, and below each pair list gives
        // its button the list's width, so the buttons line up with their columns.
        panel_calculateLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {out_dft_cry_but, out_dft_mol_but, out_mp2_mol_but});

        panel_calculateLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {out_dft_000_but, out_dft_000_c});

        panel_calculateLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {out_mp2_000_but, out_mp2_000_c});

        // Vertically the pair lists span the height of the three single-file rows and stretch, so
        // extra height goes to them.
        panel_calculateLayout.setVerticalGroup(
            panel_calculateLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, panel_calculateLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(calculate_e)
                    .addComponent(cutoff_e))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING, false)
                    .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(in_format, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(autocomplete))
                    .addComponent(cutoff, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(out_dft_mol_e)
                    .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(out_dft_000_e)
                        .addComponent(out_mp2_000_e)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(out_mp2_000_c, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, panel_calculateLayout.createSequentialGroup()
                        .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(out_dft_mol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(out_dft_mol_but))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(out_mp2_mol_e, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(out_mp2_mol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(out_mp2_mol_but))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(out_dft_cry_e)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(out_dft_cry, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(out_dft_cry_but)))
                    .addComponent(out_dft_000_c, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panel_calculateLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(out_dft_000_but)
                    .addComponent(out_mp2_000_but))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(calculate_but)
                .addContainerGap())
        );

        panel.addTab("Calculate lattice energy", new ImageIcon(getClass().getResource("/latte/compute.png")), panel_calculate);

        // The console never scrolls sideways, so long lines wrap, and the vertical bar is always
        // shown so the layout does not shift when text first overflows.
        console_c.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        console_c.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The pane is read-only to the user; out is the only code that writes into it.
        console.setEditable(false);
        console.setFont(new Font("Monospaced", 0, 11));
        console_c.setViewportView(console);

        this.menu.setFont(new Font("SansSerif", 0, 11));

        topmenu_file.setText("File");
        topmenu_file.setFont(new Font("SansSerif", 0, 11));

        // Ctrl+Q triggers menu_quitActionPerformed; the Help menu items use F1, F2 and F3 with no
        // modifier.
        menu_quit.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
        menu_quit.setFont(new Font("SansSerif", 0, 11));
        menu_quit.setIcon(new ImageIcon(getClass().getResource("/latte/Remove_16x16.png")));
        menu_quit.setText("Quit");
        menu_quit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menu_quitActionPerformed(evt);
            }
        });
        topmenu_file.add(menu_quit);

        this.menu.add(topmenu_file);

        topmenu_help.setText("Help");
        topmenu_help.setFont(new Font("SansSerif", 0, 11));

        menu_help.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
        menu_help.setFont(new Font("SansSerif", 0, 11));
        menu_help.setIcon(new ImageIcon(getClass().getResource("/latte/Help_16x16.png")));
        menu_help.setText("Help");
        menu_help.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menu_helpActionPerformed(evt);
            }
        });
        topmenu_help.add(menu_help);

        menu_update.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F2, 0));
        menu_update.setFont(new Font("SansSerif", 0, 11));
        menu_update.setIcon(new ImageIcon(getClass().getResource("/latte/Synchronize_16x16.png")));
        menu_update.setText("Update");
        menu_update.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menu_updateActionPerformed(evt);
            }
        });
        topmenu_help.add(menu_update);

        menu_about.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F3, 0));
        menu_about.setFont(new Font("SansSerif", 0, 11));
        menu_about.setIcon(new ImageIcon(getClass().getResource("/latte/Information_16x16.png")));
        menu_about.setText("About...");
        menu_about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menu_aboutActionPerformed(evt);
            }
        });
        topmenu_help.add(menu_about);

        this.menu.add(topmenu_help);

        setJMenuBar(this.menu);

        // The content pane holds the tab pane above the console; the tab pane keeps a fixed height
        // of 376 while the console takes any extra height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(panel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 730, Short.MAX_VALUE)
                    .addComponent(console_c, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 730, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, 376, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(console_c, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the frame to the preferred layout, which the constructor then centres on
        // screen.
        pack();
    }// </editor-fold>//GEN-END:initComponents

/**
 * Ends the JVM at once with status 0; nothing is saved or confirmed first.
 */
private void menu_quitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menu_quitActionPerformed
    System.exit(0);
}//GEN-LAST:event_menu_quitActionPerformed

/**
 * Opens the manual page in the system browser; any exception, for example from a platform without
 * Desktop support, is caught and dropped without a message.
 */
private void menu_helpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menu_helpActionPerformed
    try {
        Desktop.getDesktop().browse(new URI("http://latte.example/?p=manual"));
    } catch (Exception e) {
    }
}//GEN-LAST:event_menu_helpActionPerformed

/**
 * Opens the download page in the system browser the same way, with any failure dropped silently.
 */
private void menu_updateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menu_updateActionPerformed
    try {
        Desktop.getDesktop().browse(new URI("http://latte.example/?p=download&ver=1.3b"));
    } catch (Exception e) {
    }
}//GEN-LAST:event_menu_updateActionPerformed

/**
 * Shows a new Info frame and disables the first window listed by Window.getWindows, which stops
 * that window from taking input; this handler never enables it again.
 */
private void menu_aboutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menu_aboutActionPerformed
    JFrame info = new Info();
    info.setVisible(true);
    getWindows()[0].setEnabled(false);
}//GEN-LAST:event_menu_aboutActionPerformed

/**
 * Fills input_cif through the shared chooser, offering only files ending in .cif and skipping
 * autocompletion.
 */
private void input_cif_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_input_cif_butActionPerformed
    openFile(input_cif, ".cif", false);
}//GEN-LAST:event_input_cif_butActionPerformed

/**
 * Only the label changes; the save handler reads radius.getValue() directly when it runs.
 */
private void radiusStateChanged(ChangeEvent evt) {//GEN-FIRST:event_radiusStateChanged
    radius_e.setText("Search for molecules in " + radius.getValue() + " Å radius...");
}//GEN-LAST:event_radiusStateChanged

/**
 * Mirrors the chosen format in the save button label; an ItemListener gets both the deselect and
 * the select event, so this runs twice per change, but both runs read the same current selection.
 */
private void out_formatItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_out_formatItemStateChanged
    save_but.setText("Save " + out_format.getSelectedItem().toString() + " files...");
}//GEN-LAST:event_out_formatItemStateChanged

/**
 * Runs the whole input-generation stage: read the CIF, parse cell, symmetry and atom blocks, apply
 * symmetry, build the Cartesian frame, write the single-molecule and periodic files, then search
 * neighbour shells and write one DFT and one MP2 file per pair. Only an IOException is caught
 * here; a symmetry expression that fails the character check or the script engine ends the handler
 * early with a console message and no files written.
 */
private void save_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_save_butActionPerformed
    // Przygotowanie zmiennych do obslugi operacji wejscia/wyjscia
    File file = null;
    BufferedReader inputfile = null;
    String str = null;

    // Wczytanie pliku z danymi wejsciowymi
    try {
        // Odczyt pliku z dysku
        file = new File(input_cif.getText());
        // The file is read twice, the first pass only counting lines so the String array can be
        // sized exactly before the second pass fills it.
        inputfile = new BufferedReader(new FileReader(file));
        int j = 0;
        while ((str = inputfile.readLine()) != null){
            j++;
        }
        inputfile.close();
        // cif holds one entry per line, in file order and without line terminators; every later
        // lookup works on these strings.
        String[] cif = new String[j];
            j = 0;
            inputfile = new BufferedReader(new FileReader(file));
            while ((str = inputfile.readLine()) != null){
            cif[j] = str;
            j++;
        }
        inputfile.close();

        // Odczytanie parametrow komorki
        String grupa = "?";
        // Tags absent from the CIF leave these defaults in place: ? for the space group and 0 for
        // the cell lengths and angles.
        Float cell_a = 0.000f;
        Float cell_b = 0.000f;
        Float cell_c = 0.000f;
        Float cell_alpha = 0.000f;
        Float cell_beta = 0.000f;
        Float cell_gamma = 0.000f;
        // opsym[n][1..3] hold the x, y and z expressions of operation n and column 0 is never
        // filled; coord and mole follow the same rule, with index 0 unused and 1 to 3 holding x, y
        // and z.
        String[][] opsym = null;
        int pos_label = 0;
        int pos_x = 0;
        int pos_y = 0;
        int pos_z = 0;
        String[] symbol = null;
        Float[][] coord = null;
        Float[][][] mole = null;
        for (int i = 0; i < cif.length; i++){
            if (cif[i].contains("_symmetry_space_group_name_H-M")) {
                // strim keeps everything after the first space, trimmed and without single quotes,
                // so a line _symmetry_space_group_name_H-M 'P 21/c' yields P 21/c.
                grupa = strim(cif[i]);
            }
            if (cif[i].contains("_cell_length_a")) {
                // The value is whatever follows the first space, and ftrim then drops a trailing
                // uncertainty, so _cell_length_a 10.123(4) gives 10.123f; the other five cell tags
                // below are read the same way.
                cell_a = ftrim(cif[i].substring(cif[i].indexOf(" ")).trim());
            }
            if (cif[i].contains("_cell_length_b")) {
                cell_b = ftrim(cif[i].substring(cif[i].indexOf(" ")).trim());
            }
            if (cif[i].contains("_cell_length_c")) {
                cell_c = ftrim(cif[i].substring(cif[i].indexOf(" ")).trim());
            }
            if (cif[i].contains("_cell_angle_alpha")) {
                cell_alpha = ftrim(cif[i].substring(cif[i].indexOf(" ")).trim());
            }
            if (cif[i].contains("_cell_angle_beta")) {
                cell_beta = ftrim(cif[i].substring(cif[i].indexOf(" ")).trim());
            }
            if (cif[i].contains("_cell_angle_gamma")) {
                cell_gamma = ftrim(cif[i].substring(cif[i].indexOf(" ")).trim());
            }
            if (cif[i].contains("_symmetry_equiv_pos_as_xyz")){
                // This empty loop only counts operation rows: it stops at the first row containing
                // an underscore, such as the next loop_ or tag, or at a blank row, so with four
                // rows j ends at 5 and opsym gets four rows.
                for (j = 1; !cif[i + j].contains("_") && !cif[i + j].trim().equals(""); j++);
                opsym = new String[j - 1][4];
                for (j = 1; !cif[i + j].contains("_") && !cif[i + j].trim().equals(""); j++){
                    // Quotes and all spaces are removed before splitting on commas, so 'x+1/2, -y,
                    // z' becomes x+1/2, -y and z; each row needs at least three comma-separated
                    // parts.
                    opsym[j - 1][1] = cif[i + j].replace("'", "").replace(" ", "").split(",")[0];
                    opsym[j - 1][2] = cif[i + j].replace("'", "").replace(" ", "").split(",")[1];
                    opsym[j - 1][3] = cif[i + j].replace("'", "").replace(" ", "").split(",")[2];
                }
            }
            if (cif[i].contains("_atom_site_label") && !cif[i].contains("geom")){
                while (!cif[i].contains("loop_")) i--;
                // j counts loop_ itself as 0, hence the j-1: for loop_, _atom_site_label,
                // _atom_site_type_symbol, _atom_site_fract_x the label is column 0 and x is column
                // 2. Changing i here moves the outer scan too: when this loop ends, i points at
                // the first data row and the outer loop resumes on the row after it.
                for (j = 0; cif[i].contains("_"); j++){
                    if (cif[i].contains("_atom_site_label")) pos_label = j-1;
                    if (cif[i].contains("_atom_site_fract_x")) pos_x = j-1;
                    if (cif[i].contains("_atom_site_fract_y")) pos_y = j-1;
                    if (cif[i].contains("_atom_site_fract_z")) pos_z = j-1;
                    i++;
                }
                // j starts at 0 here because i already points at the first data row. The atom rows
                // end at the first line containing "_", the first blank line or the end of the file.
                for (j = 0; i + j < cif.length && !cif[i + j].contains("_") && !cif[i + j].trim().equals("");  j++);
                // symbol and coord are sized by the counting pass, which uses the same stop
                // conditions as the filling pass, so both passes see the same rows.
                symbol = new String[j];
                coord = new Float[j][4];
                // stripLabel cuts each atom label at its first digit, so C12 becomes C and Cl1
                // becomes Cl, and that symbol is what every generated file writes for the atom.
                for (j = 0; i + j < cif.length && !cif[i + j].contains("_") && !cif[i + j].trim().equals("");  j++){
                    // Columns are split on any run of spaces or tabs, so aligned columns read the
                    // same as columns separated by a single space.
                    symbol[j] = stripLabel(cif[i + j].trim().split("\\s+")[pos_label]);
                    // ftrim drops any uncertainty in parentheses, so a fractional coordinate
                    // 0.2512(3) is stored as 0.2512f.
                    coord[j][1] = ftrim(cif[i + j].trim().split("\\s+")[pos_x]);
                    coord[j][2] = ftrim(cif[i + j].trim().split("\\s+")[pos_y]);
                    coord[j][3] = ftrim(cif[i + j].trim().split("\\s+")[pos_z]);
                }
            }
        }

        // The summary is printed before any symmetry work, so it appears even when a later step
        // stops the save.
        out("");
        out("LattE has found crystal with " + grupa + " space group symmetry.");
        out("");
        out("Cell parameters:");
        out("a = " + cell_a + ", b = " + cell_b + ", c = " + cell_c);
        out("\\a = " + cell_alpha + ", \\b = " + cell_beta + ", \\g = " + cell_gamma);
        out("");
        out("Symmetry operations:");
        for (int i = 0; i < opsym.length; i++) {
            out((i + 1) + ") " + opsym[i][1] + ", " + opsym[i][2] + ", " + opsym[i][3]);
        }
        out("");
        out("In assymmetric part there is " + coord.length + " atoms:");
        for (int i = 0; i < coord.length; i++){
             // fieldRound gives each coordinate a fixed width with three truncated decimals, so
             // the columns line up in the console.
             out((i + 1) + ") " + symbol[i] + " " + fieldRound(coord[i][1]) + " " + fieldRound(coord[i][2]) + " " + fieldRound(coord[i][3]));
        }
        out("");
        // The molecule count printed is simply the number of symmetry operations, one image of the
        // asymmetric unit per operation.
        out("In unit cell there is " + opsym.length + " molecules, " + coord.length + " atoms each.");

        // Uwzglednij symetrie
        mole = new Float[opsym.length][coord.length][4];
        ScriptEngineManager manager = new ScriptEngineManager();
        // The engine is looked up by the short name js, and this one instance evaluates every
        // symmetry expression of the save.
        ScriptEngine engine = manager.getEngineByName("js");
          for (int i = 0; i < opsym.length; i++){
           // do silnika skryptow trafiaja tylko proste wyrazenia arytmetyczne w x, y, z
           if (!(opsym[i][1] + opsym[i][2] + opsym[i][3]).matches("[-+*/().0-9xyz]*")) {
               out("Error: symmetry operation " + (i + 1) + " cannot be evaluated.");
               return;
           }
           for (j = 0; j < coord.length; j++){
            // A ScriptException stops the save with a message, before any file is written.
            try {
            // Each variable is replaced by its value padded with spaces, so a minus in the
            // expression and a negative value cannot merge into --: with x = -0.25, -x becomes -
            // -0.25 and evaluates to 0.25, and with y = 0.1, y+1/2 becomes 0.1 +1/2, giving 0.6.
            // The engine's result goes back into a Float through its string form.
            mole[i][j][1] = Float.valueOf(engine.eval(opsym[i][1].replace("x", " " + coord[j][1].toString() + " ").replace("y", " " + coord[j][2].toString() + " ").replace("z", " " + coord[j][3].toString() + " ")).toString());
            mole[i][j][2] = Float.valueOf(engine.eval(opsym[i][2].replace("x", " " + coord[j][1].toString() + " ").replace("y", " " + coord[j][2].toString() + " ").replace("z", " " + coord[j][3].toString() + " ")).toString());
            mole[i][j][3] = Float.valueOf(engine.eval(opsym[i][3].replace("x", " " + coord[j][1].toString() + " ").replace("y", " " + coord[j][2].toString() + " ").replace("z", " " + coord[j][3].toString() + " ")).toString());
            } catch (ScriptException e){
                out("Error: symmetry operation " + (i + 1) + " cannot be evaluated.");
                return;
            }
           }
          }

        // Obliczenia
        /*
         * a = A1 = (xx, 0, 0)
         * b = A2 = (xy, yy, 0)
         * c = A3 = (xz, yz, zz)
         * xx = a
         * xy = b * cos(\gamma)
         * xz = c * cos(\beta)
         * yy = b * sin(\gamma)
         * yz = c * (cos\alpha - cos\beta * cos\gamma) / sin\gamma
         * zz = c * sqrt(1 - cos^2(\alpha) - cos^2(\beta) - cos^2(\gamma) + 2 * cos(\alpha) * cos(\beta) * cos(\gamma)) / sin\gamma
         */
        Float xx = 0.000f;
        Float xy = 0.000f;
        Float xz = 0.000f;
        Float yy = 0.000f;
        Float yz = 0.000f;
        Float zz = 0.000f;
        // For an orthorhombic cell with a = 10, b = 12, c = 14 and all angles 90, the cosines are
        // near 0 and the sines 1, so xx = 10, yy = 12, zz = 14 and the other three are near zero;
        // fractional (0.5, 0.25, 0.1) then maps to about (5, 3, 1.4) Å.
        xx = cell_a;
        // Angles are kept in degrees and converted to radians inline at every use with PI / 180.
        xy = (float)(cell_b * Math.cos(Math.PI * cell_gamma / 180.0));
        xz = (float)(cell_c * Math.cos(Math.PI * cell_beta / 180.0));
        yy = (float)(cell_b * Math.sin((Math.PI * cell_gamma / 180.0)));
        yz = (float)(cell_c * (Math.cos(Math.PI * cell_alpha / 180.0) - Math.cos(Math.PI * cell_beta / 180.0) * Math.cos(Math.PI * cell_gamma / 180.0)) / Math.sin(Math.PI * cell_gamma / 180.0));
        zz = (float)(cell_c * Math.sqrt(1.0 - Math.pow(Math.cos(Math.PI * cell_alpha / 180.0), 2) - Math.pow(Math.cos(Math.PI * cell_beta / 180.0), 2) - Math.pow(Math.cos(Math.PI * cell_gamma / 180.0), 2) + 2.0 * Math.cos(Math.PI * cell_alpha / 180.0) * Math.cos(Math.PI * cell_beta / 180.0) * Math.cos(Math.PI * cell_gamma / 180.0)) / Math.sin(Math.PI * cell_gamma / 180.0));

        // Wyszukiwanie otoczenia
        Integer R = radius.getValue(); // promien otoczenia w A
        Integer N = 0; // numer powloki komorek wokol komorki centralnej
        // id counts every accepted neighbour, the reference molecule included, and also serves as
        // the number in pair file names.
        Integer id = 0; // identyfikator ostatniego znalezionego skojarzenia
        // doNext is set whenever a shell yields at least one neighbour; the search stops after the
        // first shell that yields none.
        Boolean doNext = true; // czy poszukiwac wokol dalej
        // Distances are compared squared against R2, so no square root is taken per atom pair;
        // with R = 6 any atom pair closer than 36 Å² counts.
        Float R2 = (float)Math.pow(R, 2);
        Float Rmin = 0.000f;
        Float Rmin2 = 0.000f;
        Float d2 = 0.000f;

        // Wspolrzedne kartezjanskie molekuly referencyjnej
        Float mole0[][] = new Float[coord.length][4];
        // The reference molecule is the image from the first symmetry operation in the origin
        // cell, converted once to Cartesian coordinates with the triangular cell matrix.
        for (int p = 0; p < mole0.length; p++){
            mole0[p][1] = mole[0][p][1] * xx + mole[0][p][2] * xy + mole[0][p][3] * xz;
            mole0[p][2] = mole[0][p][2] * yy + mole[0][p][3] * yz;
            mole0[p][3] = mole[0][p][3] * zz;
        }
        // Wspolrzedne kartezjanskie molekuly ze strefy otaczajacej
        Float moleN[][] = new Float[coord.length][4];

        // Zapis plikow wejsciowych Gaussiana dla molekuly, MP2 i DFT
        String name = file.getParent() + File.separator + file.getName().substring(0, file.getName().lastIndexOf(".")) + "_";
        String ext = "." + out_format.getSelectedItem().toString().toLowerCase();
        // Every file written below uses eol for all its line breaks: GJF keeps \r\n, COM switches
        // to \n.
        String eol = "\r\n";
        if (out_format.getSelectedItem().toString().equals("COM")) eol = "\n";
        // preambleDFT and preambleMP2 are reused for three different templates, so each is rebuilt
        // right before the files that need it are written.
        String preambleDFT = "";
        String preambleMP2 = "";
        File fDFT = null;
        FileWriter fwDFT = null;
        File fMP2 = null;
        FileWriter fwMP2 = null;

        // MP2

        // odczyt naglowka z sekcji rdzenia
                preambleMP2 = "";
                // Each paragraph element of the pane's document is one line; its text is trimmed,
                // which also drops the newline inside the element's range, then ended with eol, so
                // the four default lines become four header lines with the chosen line ending. A
                // BadLocationException for a line is ignored and that line is left out.
                for (int i = 0; i < mp2_mol.getDocument().getDefaultRootElement().getElementCount(); i++) {
                    try {
                        preambleMP2 += mp2_mol.getDocument().getText(mp2_mol.getDocument().getDefaultRootElement().getElement(i).getStartOffset(), mp2_mol.getDocument().getDefaultRootElement().getElement(i).getEndOffset() - mp2_mol.getDocument().getDefaultRootElement().getElement(i).getStartOffset()).trim() + eol;
                    } catch (BadLocationException e) {
                    }
                }
                // DFT

        // odczyt naglowka z sekcji rdzenia
                preambleDFT = "";
                for (int i = 0; i < dft_mol.getDocument().getDefaultRootElement().getElementCount(); i++) {
                    try {
                        preambleDFT += dft_mol.getDocument().getText(dft_mol.getDocument().getDefaultRootElement().getElement(i).getStartOffset(), dft_mol.getDocument().getDefaultRootElement().getElement(i).getEndOffset() - dft_mol.getDocument().getDefaultRootElement().getElement(i).getStartOffset()).trim() + eol;
                    } catch (BadLocationException e) {
                    }
                }
                // Each single-molecule file is laid out as the header, a blank line, a title line,
                // a blank line, the fixed 0 1 line, one symbol x y z line per atom and a closing
                // blank line.
                fDFT = new File(name + "dft_mol" + ext);
                fwDFT = new FileWriter(fDFT);
                fwDFT.write(preambleDFT + eol + "Single molecule DFT calculation." + eol + eol + "0 1" + eol);

                fMP2 = new File(name + "mp2_mol" + ext);
                fwMP2 = new FileWriter(fMP2);
                fwMP2.write(preambleMP2 + eol + "Single molecule MP2 calculation." + eol + eol + "0 1" + eol);
                // Both single-molecule files get the same reference coordinates, so their energies
                // refer to the same geometry.
                for (int p = 0; p < coord.length; p++) {
                    Float x = mole0[p][1];
                    Float y = mole0[p][2];
                    Float z = mole0[p][3];
                    fwDFT.write(symbol[p] + " " + fieldRound(x) + " " + fieldRound(y) + " " + fieldRound(z) + eol);
                    fwMP2.write(symbol[p] + " " + fieldRound(x) + " " + fieldRound(y) + " " + fieldRound(z) + eol);
                }
                fwDFT.write(eol);
                fwMP2.write(eol);
                fwDFT.close();
                fwMP2.close();

                // Zapis plikow wejsciowych Gaussiana dla DFT
        // odczyt naglowka z sekcji rdzenia
                preambleDFT = "";
                // The periodic template overwrites the single-molecule DFT header already written
                // out; this order matters because preambleDFT is reused.
                for (int i = 0; i < dft_cry.getDocument().getDefaultRootElement().getElementCount(); i++) {
                    try {
                        preambleDFT += dft_cry.getDocument().getText(dft_cry.getDocument().getDefaultRootElement().getElement(i).getStartOffset(), dft_cry.getDocument().getDefaultRootElement().getElement(i).getEndOffset() - dft_cry.getDocument().getDefaultRootElement().getElement(i).getStartOffset()).trim() + eol;
                    } catch (BadLocationException e) {
                    }
                }

                fDFT = new File(name + "dft_cry" + ext);
                fwDFT = new FileWriter(fDFT);
                fwDFT.write(preambleDFT + eol + "Periodic DFT calculation." + eol + eol + "0 1" + eol);
                // Every image of every operation is tried in the 27 cells around and including the
                // origin, and only atoms whose shifted fractional coordinates lie in [0, 1) on all
                // three axes are written, gathering the atoms of one unit cell. An atom can be
                // reached only if its generated coordinates lie in [-1, 2), since shifts go at
                // most one cell each way.
                for (int h = -1; h <= 1; h++){
                    for (int k = -1; k <= 1; k++){
                        for (int l = -1; l <= 1; l++){
                            for (int i = 0; i < opsym.length; i++){
                                for (int p = 0; p < coord.length; p++){
                                    Float x = mole[i][p][1] + h;
                                    Float y = mole[i][p][2] + k;
                                    Float z = mole[i][p][3] + l;
                                    // jesli w komorce, to przelicz na kartezjanskie i zapisz
                                    if ( x >= 0.000f && x < 1.000f && y >= 0.000f && y < 1.000f && z >= 0.000f && z < 1.000f){
                                        x = x * xx + y * xy + z * xz;
                                        y = y * yy + z * yz;
                                        z = z * zz;
                                        fwDFT.write(symbol[p] + " " + fieldRound(x) + " " + fieldRound(y) + " " + fieldRound(z) + eol);
                                    }
                                }
                            }
                        }
                    }
                }
                // The three Tv lines give the lattice vectors a, b and c in the same Cartesian
                // frame as the atoms: a along x, b in the xy plane and c in general direction.
                fwDFT.write("Tv " + fieldRound(xx) + " " + fieldRound(0.000f) + " " + fieldRound(0.000f) + eol);
                fwDFT.write("Tv " + fieldRound(xy) + " " + fieldRound(yy) + " " + fieldRound(0.000f) + eol);
                fwDFT.write("Tv " + fieldRound(xz) + " " + fieldRound(yz) + " " + fieldRound(zz) + eol);
                fwDFT.write(eol);
                fwDFT.close();

        // odczyt naglowka z sekcji rdzenia
                preambleMP2 = "";
                // The pair templates are loaded before the search because every accepted neighbour
                // writes its pair files from inside the loop below.
                for (int i = 0; i < mp2_000.getDocument().getDefaultRootElement().getElementCount(); i++) {
                    try {
                        preambleMP2 += mp2_000.getDocument().getText(mp2_000.getDocument().getDefaultRootElement().getElement(i).getStartOffset(), mp2_000.getDocument().getDefaultRootElement().getElement(i).getEndOffset() - mp2_000.getDocument().getDefaultRootElement().getElement(i).getStartOffset()).trim() + eol;
                    } catch (BadLocationException e) {
                    }
                }
                preambleDFT = "";
                for (int i = 0; i < dft_000.getDocument().getDefaultRootElement().getElementCount(); i++) {
                    try {
                        preambleDFT += dft_000.getDocument().getText(dft_000.getDocument().getDefaultRootElement().getElement(i).getStartOffset(), dft_000.getDocument().getDefaultRootElement().getElement(i).getEndOffset() - dft_000.getDocument().getDefaultRootElement().getElement(i).getStartOffset()).trim() + eol;
                    } catch (BadLocationException e) {
                    }
                }
        out("");
        out("Searching for molecules within " + R + " A radius in surrounding unit cells:");
        // Searches shells of cells around the origin: shell N holds every cell whose largest index
        // magnitude is N, so shell 0 is just (0,0,0), shell 1 has 26 cells and shell 2 has 98.
        while (doNext){
            doNext = false;
            out("N = " + N);
            for (int h = -N; h <= N; h++){
                for (int k = -N; k <= N; k++){
                    for (int l = -N; l <= N; l++){
                        // This test keeps only the cells on the surface of the (2N+1)³ block,
                        // since inner cells were handled by earlier shells.
                        if ( Math.abs(h) == N | Math.abs(k) == N | Math.abs(l) == N){
                            for (int i = 0; i < opsym.length; i++){
                                    // Rmin2 starts at 1000 Å², above the largest possible R2 of
                                    // 400 from a 20 Å slider, so the start value itself is never
                                    // accepted.
                                    Rmin2 = 1000.0f;
                                    for (int p = 0; p < coord.length; p++){
                                        // wspolrzedne kartezjanskie
                                        for (int q = 0; q < coord.length; q++){
                                            moleN[q][1] = (mole[i][q][1] + h) * xx + (mole[i][q][2] + k) * xy + (mole[i][q][3] + l) * xz;
                                            moleN[q][2] = (mole[i][q][2] + k) * yy + (mole[i][q][3] + l) * yz;
                                            moleN[q][3] = (mole[i][q][3] + l) * zz;
                                            d2 = (float) (Math.pow(mole0[p][1] - moleN[q][1], 2) + Math.pow(mole0[p][2] - moleN[q][2], 2) + Math.pow(mole0[p][3] - moleN[q][3], 2));
                                            if (d2 < Rmin2) Rmin2 = d2;
                                        }
                                    }
                                    // The test includes equality, so even with R = 0 the reference
                                    // molecule at distance 0 is accepted; shell 0 therefore always
                                    // sets doNext and shell 1 is always searched.
                                    if (Rmin2 <= R2) {
                                        doNext = true;
                                        Rmin = (float)Math.sqrt(Rmin2);
                                        out(" Molecule no. " + (i+1) + " in (" + h + "," + k + "," + l + ") unit cell has Rmin = " + Rmin + " A.");
                                        // Zapisz asymetryczna, skojarzenie i ich Gaussiany
                                        // MP2

                                        if (id > 0) {
                                            fMP2 = new File(name + "mp2_" + onFields(id) + ext);
                                            fwMP2 = new FileWriter(fMP2);
                                            fDFT = new File(name + "dft_" + onFields(id) + ext);
                                            fwDFT = new FileWriter(fDFT);
                                            // The title carries , Rmin = <value> A. and
                                            // calculate_butActionPerformed takes the text after ,
                                            // Rmin = up to the next space as the pair distance, so
                                            // 3.52 A. is read as 3.52; this wording must stay in
                                            // step with that parser.
                                            fwMP2.write(preambleMP2 + eol + "Pair 0-" + id + " (MP2), Rmin = " + Rmin + " A." + eol + eol + "0 1" + eol);
                                            fwDFT.write(preambleDFT + eol + "Pair 0-" + id + " (DFT), Rmin = " + Rmin + " A." + eol + eol + "0 1" + eol);
                                            // Each pair file lists the reference molecule first
                                            // and the neighbour second, both with the atom symbols
                                            // in CIF order.
                                            for (int p = 0; p < coord.length; p++) {
                                                fwMP2.write(symbol[p] + " " + fieldRound(mole0[p][1]) + " " + fieldRound(mole0[p][2]) + " " + fieldRound(mole0[p][3]) + eol);
                                                fwDFT.write(symbol[p] + " " + fieldRound(mole0[p][1]) + " " + fieldRound(mole0[p][2]) + " " + fieldRound(mole0[p][3]) + eol);
                                            }
                                            for (int p = 0; p < coord.length; p++) {
                                                fwMP2.write(symbol[p] + " " + fieldRound(moleN[p][1]) + " " + fieldRound(moleN[p][2]) + " " + fieldRound(moleN[p][3]) + eol);
                                                fwDFT.write(symbol[p] + " " + fieldRound(moleN[p][1]) + " " + fieldRound(moleN[p][2]) + " " + fieldRound(moleN[p][3]) + eol);
                                            }
                                            fwMP2.write(eol);
                                            fwDFT.write(eol);
                                            fwMP2.close();
                                            fwDFT.close();
                                        }
                                        // Inkrementacja licznika
                                        id++;
                                    }
                            }
                        }
                    }
                }
            }
        // N grows until a whole shell contributes nothing; pair files already written remain, and
        // id keeps counting across shells.
        N++;
        }
        // Reached only when the search ends normally; an IOException while writing skips these
        // lines and prints the error instead.
        out(" No more surrounding molecules found.");
        out("");
        out(out_format.getSelectedItem().toString() + " files for DFT and MP2 calculations were saved in:");
        out(file.getParent());

    } catch (IOException e) {out("Error saving files: " + e); }
}//GEN-LAST:event_save_butActionPerformed

/**
 * Updates only the label; the extension for browsing and autocompletion is read from in_format
 * each time it is needed, so paths already chosen keep their old extension.
 */
private void in_formatItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_in_formatItemStateChanged
    calculate_e.setText("Specify path to Gaussian's " + in_format.getSelectedItem().toString() + " output files...");
}//GEN-LAST:event_in_formatItemStateChanged

private void out_dft_mol_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_out_dft_mol_butActionPerformed
    // The filter accepts only names ending in dft_mol plus the chosen extension, such as
    // dft_mol.out, and the checkbox decides whether the other files are filled in too.
    openFile(out_dft_mol, "dft_mol." + in_format.getSelectedItem().toString().toLowerCase(), autocomplete.isSelected());
}//GEN-LAST:event_out_dft_mol_butActionPerformed

private void out_mp2_mol_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_out_mp2_mol_butActionPerformed
    // Same as the DFT browse, for files ending in mp2_mol and the chosen extension.
    openFile(out_mp2_mol, "mp2_mol." + in_format.getSelectedItem().toString().toLowerCase(), autocomplete.isSelected());
}//GEN-LAST:event_out_mp2_mol_butActionPerformed

private void out_dft_cry_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_out_dft_cry_butActionPerformed
    // Same again for the periodic output, matching names ending in dft_cry and the chosen
    // extension.
    openFile(out_dft_cry, "dft_cry." + in_format.getSelectedItem().toString().toLowerCase(), autocomplete.isSelected());
}//GEN-LAST:event_out_dft_cry_butActionPerformed

private void out_dft_000_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_out_dft_000_butActionPerformed
    try {
        JFileChooser fc = new JFileChooser();
        // The local filter reads in_format on every call, so its description and accepted suffix,
        // such as dft_001.log, always follow the current format.
        class FileFilter extends javax.swing.filechooser.FileFilter {

            @Override
            public String getDescription() {
                return "DFT pairs (." + in_format.getSelectedItem().toString().toLowerCase() + ")";
            }

            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith("dft_001." + in_format.getSelectedItem().toString().toLowerCase());
            }
        }
        fc.setFileFilter(new FileFilter());
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // f - wybrany plik _dft_001
            File f = fc.getSelectedFile();

            // Odgadnij nazwe reszty plikow
            String name = f.getParent() + File.separator + f.getName().substring(0, f.getName().lastIndexOf("_")) + "_";
            String ext = "." + in_format.getSelectedItem().toString().toLowerCase();
            DefaultListModel modelDFT = new DefaultListModel();
            // A fresh model replaces the old list even if no file is found, so an empty scan
            // leaves the list empty.
            out_dft_000.setModel(modelDFT);
            int i;
            // Files are added in number order up to the first number with no file, so a gap ends
            // the list: with 001, 002 and 004 present only two are listed, and with none the
            // message ends in 001..000.
            for (i = 1; (f = new File(name + onFields(i) + ext)).exists() ; i++){
                modelDFT.add(out_dft_000.getModel().getSize(), f);
            }
            out(name + onFields(1) + ".." + onFields(i - 1) + ext + " opened.");
        } else {
            out("Open command cancelled by user.");
        }
    } catch (Exception e) {out("Error opening file: " + e); }
}//GEN-LAST:event_out_dft_000_butActionPerformed

/**
 * Mirrors the DFT pair browse for names ending in mp2_001 and fills out_mp2_000; both lists then
 * hold files in the same number order, which the calculate handler relies on to pair them by
 * index.
 */
private void out_mp2_000_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_out_mp2_000_butActionPerformed
    try {
        JFileChooser fc = new JFileChooser();
        class FileFilter extends javax.swing.filechooser.FileFilter {

            @Override
            public String getDescription() {
                return "MP2 pairs (." + in_format.getSelectedItem().toString().toLowerCase() + ")";
            }

            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith("mp2_001." + in_format.getSelectedItem().toString().toLowerCase());
            }
        }
        fc.setFileFilter(new FileFilter());
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // f - wybrany plik
            File f = fc.getSelectedFile();

            // Odgadnij nazwe reszty plikow
            String name = f.getParent() + File.separator + f.getName().substring(0, f.getName().lastIndexOf("_")) + "_";
            String ext = "." + in_format.getSelectedItem().toString().toLowerCase();
            DefaultListModel modelMP2 = new DefaultListModel();
            out_mp2_000.setModel(modelMP2);
            int i;
            for (i = 1; (f = new File(name + onFields(i) + ext)).exists() ; i++){
                modelMP2.add(out_mp2_000.getModel().getSize(), f);
            }
            out(name + onFields(1) + ".." + onFields(i - 1) + ext + " opened.");
        } else {
            out("Open command cancelled by user.");
        }
    } catch (Exception e) {out("Error opening file: " + e); }
}//GEN-LAST:event_out_mp2_000_butActionPerformed

/**
 * Checks all five inputs before any work and prints one message per problem, so the user sees
 * every gap at once; for the pair lists only the first entry is checked on disk.
 */
private void calculate_butActionPerformed(ActionEvent evt) {//GEN-FIRST:event_calculate_butActionPerformed
    // Sprawdz poprawnosc danych wejsciowych
    boolean error = false;
    if (out_dft_mol.getText().trim().equals("")){
        error = true;
        out("Error: Single molecule DFT output file not specified.");
    } else {
        if (!new File(out_dft_mol.getText()).exists()){
            error = true;
            out("Error: Single molecule DFT output file not found.");
        }
    }
    if (out_mp2_mol.getText().trim().equals("")){
        error = true;
        out("Error: Single molecule MP2 output file not specified.");
    } else {
        if (!new File(out_mp2_mol.getText()).exists()){
            error = true;
            out("Error: Single molecule MP2 output file not found.");
        }
    }
    if (out_dft_cry.getText().trim().equals("")){
        error = true;
        out("Error: Periodic DFT output file not specified.");
    } else {
        if (!new File(out_dft_cry.getText()).exists()){
            error = true;
            out("Error: Periodic DFT output file not found.");
        }
    }
    // The list holds File objects whose toString is their path, so an empty list or a blank first
    // path counts as not specified.
    if (out_dft_000.getModel().getSize() == 0 || out_dft_000.getModel().getElementAt(0).toString().trim().equals("")){
        error = true;
        out("Error: DFT pair output files not specified.");
    } else {
        if (!new File(out_dft_000.getModel().getElementAt(0).toString()).exists()){
            error = true;
            out("Error: DFT pair output files not found.");
        }
    }
    if (out_mp2_000.getModel().getSize() == 0 || out_mp2_000.getModel().getElementAt(0).toString().trim().equals("")){
        error = true;
        out("Error: MP2 pair output files not specified.");
    } else {
        if (!new File(out_mp2_000.getModel().getElementAt(0).toString()).exists()){
            error = true;
            out("Error: MP2 pair output files not found.");
        }
    }
    if (!error){
    // Przygotowanie zmiennych do obslugi operacji wejscia/wyjscia
    BufferedReader br = null;
    String line = null;
    String temp = null;
    out("");
    try {
        // Energies are in hartree and stay 0.0 when the expected line never appears.
        Double Edft_mol = 0.0;
        br = new BufferedReader(new FileReader(new File(out_dft_mol.getText())));
        temp = null;
        // Every SCF Done line overwrites the value, so the last one in the file is used.
        while ((line = br.readLine()) != null){
             if (line.contains("SCF Done:")) {
                 // The energy is the text after the first = up to the next space: SCF Done:
                 // E(RB3LYP) =  -232.100000  A.U. after 12 cycles gives -232.1.
                 temp = line.substring(line.indexOf("=") + 1).trim();
                 temp = temp.substring(0, temp.indexOf(" ")).trim();
                 Edft_mol = Double.valueOf(temp);
             }
        }
        br.close();
        out("Edft_mol = " + Edft_mol + " Ha");


        Double Emp2_mol = 0.0;
        br = new BufferedReader(new FileReader(new File(out_mp2_mol.getText())));
        temp = null;
        while ((line = br.readLine()) != null){
             if (line.contains("EUMP2 =")) {
                 // The value after EUMP2 = runs to the end of the line and may use D as its
                 // exponent marker; lower-casing and mapping d to e turns -0.2317400D+03 into
                 // -0.2317400e+03, which Double.valueOf reads as -231.74.
                 temp = line.substring(line.indexOf("EUMP2 =") + 7).trim();
                 temp = temp.toLowerCase().replace("d", "e").trim();
                 Emp2_mol = Double.valueOf(temp);
             }
        }
        br.close();
        out("Emp2_mol = " + Emp2_mol + " Ha");

        Double Edft_cry = 0.0;
        br = new BufferedReader(new FileReader(new File(out_dft_cry.getText())));
        temp = null;
        while ((line = br.readLine()) != null){
             if (line.contains("SCF Done:")) {
                 temp = line.substring(line.indexOf("=") + 1).trim();
                 temp = temp.substring(0, temp.indexOf(" ")).trim();
                 Edft_cry = Double.valueOf(temp);
             }
        }
        br.close();
        out("Edft_cry = " + Edft_cry + " Ha");

        // Z is the periodic energy over the single-molecule energy, rounded to an integer: with
        // Edft_cry = -928.48 and Edft_mol = -232.10 the ratio is about 4.0003, so Z = 4.
        Integer Z = (int)Math.round(Edft_cry / Edft_mol);
        out("");
        out("Z = " + Z);

        // Continuing the example, -928.48 / 4 - (-232.10) = -0.02 Ha per molecule.
        Double Elatt_0 = Edft_cry / Z - Edft_mol;
        out("");
        out("Simple lattice energy: ");
        out(" Elatt_0 = " + fieldRound(new Float(Elatt_0)) + " Ha");
        // The factors convert hartree into the printed units, so -0.02 Ha appears as about -52.51
        // kJ/mol and -12.55 kcal/mol.
        out("         = " + fieldRound(new Float(Elatt_0 * 2625.49962)) + " kJ/mol");
        out("         = " + fieldRound(new Float(Elatt_0 * 627.509469)) + " kcal/mol");

        out("");
        out("Calculation of MP2 corrections...");
        // DFT and MP2 pair files are matched by list position, so both lists must be equally long;
        // otherwise only an error is printed and no corrected energy follows.
        if (out_dft_000.getModel().getSize() == out_mp2_000.getModel().getSize()) {
            Double Edft_i = 0.0;
            Double Emp2_i = 0.0;
            Double Sum = 0.0;
            Double Rmin = 0.0;
            Double dE = null;

        for (int i = 0; i < out_dft_000.getModel().getSize(); i++){
            br = new BufferedReader(new FileReader(new File(out_dft_000.getModel().getElementAt(i).toString())));
            temp = null;
            // Rmin is reset per file so the first-instance rule applies within each pair file,
            // while the SCF energy again takes the last match.
            Rmin = null;
            while ((line = br.readLine()) != null){
                 if (line.contains("SCF Done:")) {
                     temp = line.substring(line.indexOf("=") + 1).trim();
                     temp = temp.substring(0, temp.indexOf(" ")).trim();
                     Edft_i = Double.valueOf(temp);
                 }
                 if (line.contains(", Rmin =") && (Rmin == null)) { // uzyj tylko pierwszej instancji
                     temp = line.substring(line.indexOf(", Rmin =") + 8).trim();
                     temp = temp.substring(0, temp.indexOf(" ")).trim();
                     Rmin = Double.valueOf(temp);

                 }
            }
            br.close();
            // MP2

            br = new BufferedReader(new FileReader(new File(out_mp2_000.getModel().getElementAt(i).toString())));
            temp = null;
            while ((line = br.readLine()) != null){
                 if (line.contains("EUMP2 =")) {
                     temp = line.substring(line.indexOf("EUMP2 =") + 7).trim();
                     temp = temp.toLowerCase().replace("d", "e").trim();
                     Emp2_i = Double.valueOf(temp);
                 }
            }
            br.close();

            // Half of each pair energy is compared with the single molecule for both methods, and
            // the DFT difference is taken from the MP2 one: with Emp2_i = -463.50, Emp2_mol =
            // -231.74, Edft_i = -464.21 and Edft_mol = -232.10, dE = (-231.75 + 231.74) -
            // (-232.105 + 232.10) = -0.005 Ha.
            dE = Emp2_i / 2 - Emp2_mol - (Edft_i / 2 - Edft_mol);
            // A cutoff of 0 adds every pair; otherwise only pairs with Rmin strictly below the
            // cutoff are added, so with a 5 Å cutoff a pair at exactly 5.0 Å is printed as
            // rejected.
            if (cutoff.getValue() > 0){ // uzyj cutoffu (jesli nie zero)
                if (Rmin < cutoff.getValue()){
                    Sum += dE;
                    out("dE_" + (i+1) + " = " + dE + " Ha, Rmin = " + Rmin + " A");
                } else {
                    out("dE_" + (i+1) + " = " + dE + " Ha, Rmin = " + Rmin + " A - rejected");
                }
            } else {
                Sum += dE;
                out("dE_" + (i+1) + " = " + dE + " Ha, Rmin = " + Rmin + " A");
            }
        }
            out("SUM(dE) = " + Sum + " Ha");
            // The MP2-corrected value is the simple lattice energy plus the sum of accepted pair
            // corrections, converted with the same two factors.
            Double Elatt = Elatt_0 + Sum;
            out("");
            out("MP2-corrected lattice energy: ");
            out(" Elatt = " + fieldRound(new Float(Elatt)) + " Ha");
            out("       = " + fieldRound(new Float(Elatt * 2625.49962)) + " kJ/mol");
            out("       = " + fieldRound(new Float(Elatt * 627.509469)) + " kcal/mol");
            out("");
        } else {
            out("Error: Number of DFT and MP2 pair files is not equal.");
        }
    } catch (IOException e) {out("Error reading file: " + e); }
    }
}//GEN-LAST:event_calculate_butActionPerformed

/**
 * Keeps the label in step with the slider; the calculate handler reads cutoff.getValue() itself.
 */
private void cutoffStateChanged(ChangeEvent evt) {//GEN-FIRST:event_cutoffStateChanged
    cutoff_e.setText("Use " + cutoff.getValue() + " Å cutoff (0 = no cutoff)...");
}//GEN-LAST:event_cutoffStateChanged

    // Dopisz na konsole
    public final void out(String output) {
        // Replaces the pane's whole text with the old text, the new line and \n, so each call
        // grows the document by one line; callers pass an empty string for a blank line.
        console.setText(console.getText() + output + "\n");
    }
    /**
     * Shows an open dialog filtered by the given lower-case name suffix, writes the chosen path
     * into dest and reports it. With expand set, it derives the shared prefix by dropping the
     * extension and the last two underscore-separated parts of the name, then fills whichever of
     * the three single-file fields exist on disk and rebuilds both pair lists from the numbered
     * files.
     */
    public void openFile(final JTextField dest, String format, boolean expand) {
        try {
            JFileChooser fc = new JFileChooser();
            class FileFilter extends javax.swing.filechooser.FileFilter {
                private String format;

                public FileFilter(String format){
                    this.format = format;
                }
                @Override
                public String getDescription() {
                    return "Select " + format;
                }

                @Override
                public boolean accept(File f) {
                    // Directories are always accepted so the user can navigate; files match on
                    // their lower-cased name, so callers pass the suffix in lower case.
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(format);
                }
            }
            fc.setFileFilter(new FileFilter(format));
            int returnVal = fc.showOpenDialog(this);
            // A cancelled dialog leaves dest untouched and only prints a message.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                dest.setText(fc.getSelectedFile().getPath());
                out(fc.getSelectedFile().getPath() + " opened.");
                if (expand){
                    out("");
                    out("Attempting to auto-find remaining files...");

                    String name = "";
                    // For /data/abc_dft_mol.out the extension goes first, giving
                    // /data/abc_dft_mol, then two underscore parts, giving /data/abc, and a
                    // trailing underscore is added. With fewer than two underscores lastIndexOf
                    // returns -1, substring throws, and the catch below reports it after dest has
                    // already been set.
                    name = fc.getSelectedFile().getParent() + File.separator + fc.getSelectedFile().getName().substring(0, fc.getSelectedFile().getName().lastIndexOf("."));
                    name = name.substring(0, name.lastIndexOf("_"));
                    name = name.substring(0, name.lastIndexOf("_")) + "_";
                    String ext = "." + in_format.getSelectedItem().toString().toLowerCase();

                    // Czy istnieja takie pliki
                    if (new File(name + "dft_mol" + ext).exists()){
                        out_dft_mol.setText(name + "dft_mol" + ext);
                        out(" File _dft_mol auto-completed.");
                    }
                    if (new File(name + "mp2_mol" + ext).exists()){
                        out_mp2_mol.setText(name + "mp2_mol" + ext);
                        out(" File _mp2_mol auto-completed.");
                    }
                    if (new File(name + "dft_cry" + ext).exists()){
                        out_dft_cry.setText(name + "dft_cry" + ext);
                        out(" File _dft_cry auto-completed.");
                    }
                    // Czy istnieja pliki z DFT
                    DefaultListModel modelDFT = new DefaultListModel();
                    DefaultListModel modelMP2 = new DefaultListModel();
                    File file = null;
                    int i = 0;
                    // Both lists get fresh models even when no numbered file exists, so earlier
                    // selections are discarded; each scan stops at the first number with no file,
                    // as in the pair browse handlers.
                    out_dft_000.setModel(modelDFT);
                    for (i = 1; (file = new File(name + "dft_" + onFields(i) + ext)).exists() ; i++){
                        modelDFT.add(out_dft_000.getModel().getSize(), file);
                    }
                    out(" Files _dft_" + onFields(1) + ".." + onFields(i-1) + " auto-completed.");

                    // Czy istnieja pliki z MP2
                    out_mp2_000.setModel(modelMP2);
                    for (i = 1; (file = new File(name + "mp2_" + onFields(i) + ext)).exists() ; i++){
                        modelMP2.add(out_mp2_000.getModel().getSize(), file);
                    }
                    out(" Files _mp2_" + onFields(1) + ".." + onFields(i-1) + " auto-completed.");
                }
            } else {
                out("Open command cancelled by user.");
            }
        } catch (Exception e) {out("Error opening file: " + e); }
    }
    /**
     * Parses a CIF number, cutting off an uncertainty in parentheses: 10.123(4) gives 10.123f and
     * 90 gives 90f; text that is not a number throws NumberFormatException to the caller.
     */
    public static Float ftrim(String input){
         if (input.contains("(")){
            return Float.valueOf(input.substring(0, input.indexOf("(")));
            } else
            return Float.valueOf(input);
    }
    /**
     * Returns the text after the first space, trimmed and with every single quote removed.
     */
    public static String strim(String input){
        return input.substring(input.indexOf(" ")).trim().replace("'", "");
    }
    /**
     * Pads a positive count to at least three digits for file names: 7 gives 007, 42 gives 042,
     * and 123 or 1000 stay as they are.
     */
    public static String onFields(Integer input){
        if (input < 10){
            return "00" + input.toString();
        } else if (input < 100){
        return "0" + input.toString();
        } else return input.toString();
    }
    /**
     * Formats a value as a fixed-width field with a sign column, right-aligned integer digits and
     * three decimals, built from Float.toString: 3.14159f gives '    3.141' and -12.5f gives '
     * -12.500'. Extra digits are cut, not rounded, so 2.9999f gives '    2.999'.
     */
    public static String fieldRound (Float input){
        // String przyblizona do trzech znakow po przecinku - w razie potrzeby doplaszcza lub ucina dolne
        if (input > 0.000f && input < 0.001 || input < 0.000f && input > -0.001){
            return "    0.000";
        }
        String znak = " ";
        // The sign is taken from the value, not from the integer part, because for -0.5f that part
        // is -0, which Integer.valueOf reads as 0; the result is '   -0.500'.
        if (input < 0) {
            znak = "-";
        }
        String cecha = Integer.toString(Math.abs(Integer.valueOf(input.toString().substring(0, input.toString().indexOf(".")))));
        String mantysa = input.toString().substring(input.toString().indexOf(".") + 1);
        // The integer part is right-aligned with the sign directly in front of it, five characters
        // for up to three digits; four or more digits widen the field.
        if (cecha.length() < 1){
            cecha = "   " + znak + "0";
        } else if (cecha.length() < 2){
            cecha = "   " + znak + cecha;
        } else if (cecha.length() < 3){
            cecha = "  " + znak + cecha;
        } else if (cecha.length() < 4){
            cecha = " " + znak +cecha;
        } else {
            cecha = znak + cecha;
        }
        // The fraction is padded with zeros to three digits or cut to three.
        if (mantysa.length() < 1){
            mantysa = "000";
        } else if (mantysa.length() < 2){
            mantysa = mantysa + "00";
        } else if (mantysa.length() < 3){
            mantysa = mantysa + "0";
        } else if (mantysa.length() > 3) {
            mantysa = mantysa.substring(0, 3);
        }
        return cecha + "." + mantysa;
    }
    /**
     * Returns the label up to its first digit, which turns a CIF atom label into the symbol
     * written to the files: C12 gives C, Cl1 gives Cl, a label with no digit comes back whole and
     * one starting with a digit gives an empty string.
     */
    public static String stripLabel(String input){
        // Odcina cyfry i wszystko co za nimi + cyfry
        boolean found = false;
        String char_list = "0123456789";
        int tmp = 0;
        int pos = 0;
        // Each digit character is looked up in turn and the smallest index among those found is
        // kept, which is the position of the earliest digit of any kind.
        for (int i = 0; i < char_list.length(); i++){
            tmp = input.indexOf(char_list.charAt(i));
            if (tmp > -1){
                // tylko pierwsze wystapienie
                if (!found) {
                    pos = tmp;
                    found = true;
                } else {
                    pos = Math.min(pos, tmp);
                }
            }
        }
        if (!found) return input;
        else return input.substring(0, pos);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is created and shown on the event dispatch thread, where all the listeners of
        // this class then run.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new Main().setVisible(true);
            }
        });
    }
    // Variables declaration//GEN-BEGIN:variables
    private JCheckBox autocomplete;
    private JButton calculate_but;
    private JLabel calculate_e;
    /**
     * Read-only log pane; out is the only method that writes to it.
     */
    private JTextPane console;
    private JScrollPane console_c;
    /**
     * Pair-distance cutoff in ångströms, where 0 means every pair is used.
     */
    private JSlider cutoff;
    private JLabel cutoff_e;
    /**
     * Header template for the DFT pair inputs; dft_mol, mp2_mol, mp2_000 and dft_cry hold the
     * templates for the other generated files.
     */
    private JTextPane dft_000;
    private JScrollPane dft_000_c;
    private JLabel dft_000_e;
    private JTextPane dft_cry;
    private JScrollPane dft_cry_c;
    private JLabel dft_cry_e;
    private JTextPane dft_mol;
    private JScrollPane dft_mol_c;
    private JLabel dft_mol_e;
    /**
     * Declared without private, unlike the other components, so it is visible to other classes in
     * the package.
     */
    JComboBox in_format;
    /**
     * Path of the CIF file; the generated files are written next to it with its base name as
     * prefix.
     */
    private JTextField input_cif;
    private JButton input_cif_but;
    private JLabel input_cif_e;
    private JMenuBar menu;
    private JMenuItem menu_about;
    private JMenuItem menu_help;
    private JMenuItem menu_quit;
    private JMenuItem menu_update;
    private JTextPane mp2_000;
    private JScrollPane mp2_000_c;
    private JLabel mp2_000_e;
    private JTextPane mp2_mol;
    private JScrollPane mp2_mol_c;
    private JLabel mp2_mol_e;
    /**
     * Holds File objects for the DFT pair outputs in number order; the calculate handler reads
     * them by index alongside out_mp2_000.
     */
    private JList out_dft_000;
    private JButton out_dft_000_but;
    private JScrollPane out_dft_000_c;
    private JLabel out_dft_000_e;
    private JTextField out_dft_cry;
    private JButton out_dft_cry_but;
    private JLabel out_dft_cry_e;
    private JTextField out_dft_mol;
    private JButton out_dft_mol_but;
    private JLabel out_dft_mol_e;
    /**
     * Format of the generated input files, deciding their extension and line ending.
     */
    private JComboBox out_format;
    private JList out_mp2_000;
    private JButton out_mp2_000_but;
    private JScrollPane out_mp2_000_c;
    private JLabel out_mp2_000_e;
    private JTextField out_mp2_mol;
    private JButton out_mp2_mol_but;
    private JLabel out_mp2_mol_e;
    private JTabbedPane panel;
    private JPanel panel_calculate;
    private JPanel panel_gaussian;
    /**
     * Neighbour search radius in ångströms, from 0 to 20.
     */
    private JSlider radius;
    private JLabel radius_e;
    private JButton save_but;
    private JMenu topmenu_file;
    private JMenu topmenu_help;
    // End of variables declaration//GEN-END:variables

}
