/*
 * Drives the lattice-energy tab of the one shared Main window through Gui. Each test writes small
 * fake Gaussian outputs into a temporary folder, then sets the input format, autocompletion and
 * cutoff. It picks files through the real file choosers and reads what the calculation appends to
 * the console. Because every test reuses the same window, set clears the single-file fields before
 * each scenario, and a test that moves the cutoff puts it back to 0. Console text is always sliced
 * from a length taken just before the action, so output from earlier tests does not leak in.
 */
package latte;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Tab "Calculate lattice energy": J10 output type, J11 and J12 Browse, J13 cutoff, J14 calculate.
 */
class CalculateTest {

    @TempDir
    File dir;

    private static String scf(double e) {
        // Only the energy value varies; the rest follows the SCF summary line that the parser
        // reads.
        return " SCF Done:  E(RB3LYP) =  " + e + "     A.U. after   12 cycles\n";
    }

    private static String mp2(String e) {
        // The energy is passed as a string so that a Fortran-style D exponent, as in
        // -0.10000000000D+03 for -100.0, reaches the parser unchanged.
        return " E2 =    -0.1000000000D+00 EUMP2 =    " + e + "\n";
    }

    /** Output files of a crystal with Z = 4 and two pairs, at Rmin = 2.5 and 5.0 A. */
    private File outputs(String sub, String ext) throws Exception {
        // A separate subfolder per test keeps its files apart, since autocompletion and pair
        // search fill in files from the folder of the chosen one.
        File d = new File(dir, sub);
        d.mkdirs();
        // All names share the prefix c and differ only in the _dft_mol, _mp2_mol, _dft_cry or _NNN
        // part, which is what autocompletion matches on.
        Gui.write(d, "c_mp2_mol" + ext, mp2("-0.10000000000D+03"));
        Gui.write(d, "c_dft_cry" + ext, scf(-401.92));
        Gui.write(d, "c_dft_001" + ext, " Pair 0-1 (DFT), Rmin = 2.5 A.\n" + scf(-201.00));
        Gui.write(d, "c_dft_002" + ext, " Pair 0-2 (DFT), Rmin = 5.0 A.\n" + scf(-200.93));
        Gui.write(d, "c_mp2_001" + ext, mp2("-0.20010000000D+03"));
        Gui.write(d, "c_mp2_002" + ext, mp2("-0.20002000000D+03"));
        // The molecule DFT file is returned because it is the one the tests pick in the chooser.
        return Gui.write(d, "c_dft_mol" + ext, scf(-100.46));
    }

    private static void set(String in, boolean autocomplete, int cutoff) throws Exception {
        JComboBox<?> format = Gui.get("in_format");
        JCheckBox auto = Gui.get("autocomplete");
        JSlider slider = Gui.get("cutoff");
        JTextField[] fields = {Gui.get("out_dft_mol"), Gui.get("out_mp2_mol"), Gui.get("out_dft_cry")};
        // invokeAndWait blocks until the event thread is done, so listeners such as the label
        // updates have run before the test goes on.
        Gui.edt(() -> {
            format.setSelectedItem(in);
            auto.setSelected(autocomplete);
            slider.setValue(cutoff);
            // Clearing the three fields lets a later Browse without autocompletion show that only
            // its own field was filled.
            for (JTextField f : fields) f.setText("");
        });
    }

    private static String text(String field) throws Exception {
        JTextField f = Gui.get(field);
        return f.getText();
    }

    private static int size(String list) throws Exception {
        JList<?> l = Gui.get(list);
        return l.getModel().getSize();
    }

    /** Ha, kJ/mol and kcal/mol of the three lines under heading. */
    private static double[] energies(String console, String heading) {
        // Starts at the heading and reads the next three lines, one per unit; the value is the
        // second-to-last token because the unit comes last, so a line ending "-0.02 Ha" gives
        // -0.02.
        String[] lines = console.substring(console.indexOf(heading)).split("\n");
        double[] e = new double[3];
        for (int i = 0; i < 3; i++) {
            String[] t = lines[i + 1].trim().split(" +");
            e[i] = Double.parseDouble(t[t.length - 2]);
        }
        return e;
    }

    private static String calculate() throws Exception {
        // Slicing from the earlier length returns only this click's output; click waits on the
        // event thread, so the calculation has finished writing by then.
        int before = Gui.console().length();
        Gui.click("calculate_but");
        return Gui.console().substring(before);
    }

    @Test
    void browseWithAutocompletionFillsTheOtherInputs() throws Exception {
        File mol = outputs("auto", ".out");
        set("OUT", true, 0);
        FileFilter filter = Gui.choose("out_dft_mol_but", mol);
        // The chooser's filter accepts only names with the same _dft_mol part and the extension of
        // the chosen format.
        assertTrue(filter.accept(new File("x_dft_mol.out")));
        assertFalse(filter.accept(new File("x_mp2_mol.out")));
        assertEquals(mol.getPath(), text("out_dft_mol"));
        assertEquals(new File(mol.getParentFile(), "c_mp2_mol.out").getPath(), text("out_mp2_mol"));
        assertEquals(new File(mol.getParentFile(), "c_dft_cry.out").getPath(), text("out_dft_cry"));
        // Both pair lists hold the two c_*_00N files written by outputs.
        assertEquals(2, size("out_dft_000"));
        assertEquals(2, size("out_mp2_000"));

        set("OUT", false, 0);
        // With autocompletion off, choosing the MP2 molecule file fills only its own field.
        Gui.choose("out_mp2_mol_but", new File(mol.getParentFile(), "c_mp2_mol.out"));
        assertEquals("", text("out_dft_mol"));
        assertEquals(new File(mol.getParentFile(), "c_mp2_mol.out").getPath(), text("out_mp2_mol"));
        assertEquals("", text("out_dft_cry"));
    }

    @Test
    void logTypeChangesTheLabelAndTheFilesLookedFor() throws Exception {
        File mol = outputs("log", ".log");
        set("LOG", true, 0);
        JLabel label = Gui.get("calculate_e");
        // Selecting LOG in set has already rewritten this label through the format box.
        assertEquals("Specify path to Gaussian's LOG output files...", label.getText());
        File cry = new File(mol.getParentFile(), "c_dft_cry.log");
        FileFilter filter = Gui.choose("out_dft_cry_but", cry);
        assertTrue(filter.accept(new File("x_dft_cry.log")));
        assertFalse(filter.accept(new File("x_dft_cry.out")));
        assertEquals(mol.getPath(), text("out_dft_mol"));
        // Picking the crystal file also autocompletes the molecule fields and both pair lists.
        assertEquals(2, size("out_mp2_000"));
        assertTrue(Gui.choose("out_dft_000_but", new File(mol.getParentFile(), "c_dft_001.log")).accept(new File("x_dft_001.log")));
        assertEquals(2, size("out_dft_000"));
        set("OUT", true, 0);
        assertEquals("Specify path to Gaussian's OUT output files...", label.getText());
    }

    @Test
    void pairBrowseFillsTheListUpToTheFirstMissingNumber() throws Exception {
        File d = new File(dir, "pairs");
        d.mkdirs();
        // dft_003 is missing, so the DFT list should stop after 002 even though 004 exists; the
        // MP2 run from 001 to 003 is complete.
        for (String n : new String[] {"dft_001", "dft_002", "dft_004", "mp2_001", "mp2_002", "mp2_003"}) {
            Gui.write(d, "p_" + n + ".out", scf(-1.0));
        }
        set("OUT", true, 0);
        FileFilter dft = Gui.choose("out_dft_000_but", new File(d, "p_dft_001.out"));
        assertTrue(dft.accept(new File("p_dft_001.out")));
        assertFalse(dft.accept(new File("p_mp2_001.out")));
        assertEquals(2, size("out_dft_000"));
        FileFilter mp2 = Gui.choose("out_mp2_000_but", new File(d, "p_mp2_001.out"));
        assertTrue(mp2.accept(new File("p_mp2_001.out")));
        assertFalse(mp2.accept(new File("p_dft_001.out")));
        // Files 001 to 003 are listed in ascending order, so index 2 holds file 003.
        assertEquals(3, size("out_mp2_000"));
        JList<?> list = Gui.get("out_mp2_000");
        assertEquals(new File(d, "p_mp2_003.out").getPath(), list.getModel().getElementAt(2).toString());
    }

    @Test
    void calculatePrintsTheLatticeEnergies() throws Exception {
        File mol = outputs("calc", ".out");
        set("OUT", true, 0);
        Gui.choose("out_dft_mol_but", mol);
        String console = calculate();
        assertTrue(console.contains("Edft_mol = -100.46 Ha\nEmp2_mol = -100.0 Ha\nEdft_cry = -401.92 Ha\n\nZ = 4\n"), console);
        // -401.92 / 4 + 100.46 = -0.02 Ha; pairs: -0.05 + 0.04 = -0.01 and -0.01 + 0.005 = -0.005
        assertArrayEquals(new double[] {-0.02, -52.50999, -12.55019}, energies(console, "Simple lattice energy:"), 0.002);
        // The MP2-corrected value adds both pair terms to the simple one: -0.02 - 0.01 - 0.005 =
        // -0.035 Ha.
        assertArrayEquals(new double[] {-0.035, -91.89249, -21.96283}, energies(console, "MP2-corrected lattice energy:"), 0.002);

        JTextField dftMol = Gui.get("out_dft_mol");
        Gui.edt(() -> dftMol.setText(""));
        console = calculate();
        // assertEquals on the whole slice shows that this check prints a single line and stops.
        assertEquals("Error: Single molecule DFT output file not specified.\n", console);
        Gui.edt(() -> dftMol.setText(mol.getPath() + ".missing"));
        assertEquals("Error: Single molecule DFT output file not found.\n", calculate());

        Gui.edt(() -> dftMol.setText(mol.getPath()));
        // A third MP2 pair file plus a fresh MP2 Browse give 3 MP2 pairs against 2 DFT pairs; the
        // molecule field was restored first, so only the count check can fail.
        Gui.write(mol.getParentFile(), "c_mp2_003.out", mp2("-0.20002000000D+03"));
        Gui.choose("out_mp2_000_but", new File(mol.getParentFile(), "c_mp2_001.out"));
        console = calculate();
        assertTrue(console.endsWith("Error: Number of DFT and MP2 pair files is not equal.\n"), console);
        // No lattice energy is printed once the counts differ.
        assertFalse(console.contains("Elatt ="), console);
    }

    @Test
    void cutoffRejectsPairsAtOrBeyondIt() throws Exception {
        File mol = outputs("cutoff", ".out");
        set("OUT", true, 5);
        JLabel label = Gui.get("cutoff_e");
        // Moving the slider in set has already rewritten this label.
        assertEquals("Use 5 Å cutoff (0 = no cutoff)...", label.getText());
        Gui.choose("out_dft_mol_but", mol);
        String console = calculate();
        String[] lines = console.split("\n");
        assertTrue(Arrays.stream(lines).anyMatch(l -> l.startsWith("dE_1 = ") && l.endsWith("Rmin = 2.5 A")), console);
        // An Rmin equal to the 5 Å cutoff is rejected, so the cutoff is exclusive: 2.5 is kept and
        // 5.0 is not.
        assertTrue(Arrays.stream(lines).anyMatch(l -> l.startsWith("dE_2 = ") && l.endsWith("Rmin = 5.0 A - rejected")), console);
        // Only pair 1 remains: -0.02 - 0.01 = -0.03 Ha, which is about -78.76 kJ/mol.
        assertArrayEquals(new double[] {-0.03, -78.76499, -18.82528}, energies(console, "MP2-corrected lattice energy:"), 0.002);
        set("OUT", true, 0);
        // The slider goes back to 0, meaning no cutoff, so the shared window does not carry the
        // cutoff into later tests.
        assertEquals("Use 0 Å cutoff (0 = no cutoff)...", label.getText());
    }
}
