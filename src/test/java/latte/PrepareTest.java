/*
 * Exercises the tab that turns a CIF into Gaussian input files, using the shared Main window and a
 * test CIF copied into a fresh folder per scenario. save fills in the path, radius and format,
 * clicks Save and counts the DFT pair files written beside the CIF. The tests then read the
 * outputs back to check headers, line endings, Cartesian coordinates and pair geometry. The last
 * tests cover error reports and call Main's static parsing and formatting helpers directly.
 */
package latte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Tab "Prepare Gaussian files": J6 pick the CIF, J7 radius, J8 format, J9 save, and the rules Save rests on.
 */
class PrepareTest {

    @TempDir
    File dir;

    private File cif(String sub) throws Exception {
        File d = new File(dir, sub);
        d.mkdirs();
        File f = new File(d, "test.cif");
        // Output files are written beside the CIF, so copying it into its own subfolder keeps each
        // test's files separate.
        Files.copy(getClass().getResourceAsStream("/latte/test.cif"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Sets the radius and format, saves the CIF and returns the number of DFT pair files written. */
    private int save(File cif, int radius, String format) throws Exception {
        JTextField input = Gui.get("input_cif");
        JSlider slider = Gui.get("radius");
        JComboBox<?> box = Gui.get("out_format");
        Gui.edt(() -> {
            input.setText(cif.getPath());
            slider.setValue(radius);
            box.setSelectedItem(format);
        });
        Gui.click("save_but");
        // Only names like test_dft_001.gjf count, with three digits and the lower-cased format as
        // extension, so molecule, crystal and MP2 files are left out.
        return cif.getParentFile().list((d, n) -> n.matches("test_dft_[0-9]{3}\\." + format.toLowerCase())).length;
    }

    private static void assertAtom(String line, String symbol, double x, double y, double z) {
        // The tokens are the symbol followed by x, y and z, and each coordinate is compared within
        // 0.002.
        String[] p = line.trim().split(" +");
        assertEquals(symbol, p[0], line);
        assertEquals(x, Double.parseDouble(p[1]), 0.002, line);
        assertEquals(y, Double.parseDouble(p[2]), 0.002, line);
        assertEquals(z, Double.parseDouble(p[3]), 0.002, line);
    }

    @Test
    void browsePutsTheChosenCifInTheField() throws Exception {
        File cif = cif("browse");
        FileFilter filter = Gui.choose("input_cif_but", cif);
        assertTrue(filter.accept(new File("a.cif")));
        assertFalse(filter.accept(new File("a.txt")));
        JTextField input = Gui.get("input_cif");
        assertEquals(cif.getPath(), input.getText());
        // Choosing a file also logs its path to the console.
        assertTrue(Gui.console().endsWith(cif.getPath() + " opened.\n"));

        // null makes choose press Cancel, which logs a message and leaves the field as it was.
        Gui.choose("input_cif_but", null);
        assertTrue(Gui.console().endsWith("Open command cancelled by user.\n"));
        assertEquals(cif.getPath(), input.getText());
    }

    @Test
    void saveWritesTheMoleculeCrystalAndPairFiles() throws Exception {
        String[] panes = {"dft_mol", "mp2_mol", "dft_cry", "dft_000", "mp2_000"};
        for (String pane : panes) {
            JTextPane p = Gui.get(pane);
            // Each header pane gets distinct text so that every written file can be traced to the
            // pane it came from.
            Gui.edt(() -> p.setText("%chk=" + pane + "\n# header of " + pane));
        }
        File cif = cif("save");
        int before = Gui.console().length();
        assertTrue(save(cif, 6, "GJF") > 0);
        String console = Gui.console().substring(before);
        assertTrue(console.contains("LattE has found crystal with P 21/c space group symmetry."), console);
        assertTrue(console.contains("a = 5.0, b = 6.0, c = 7.0\n\\a = 90.0, \\b = 100.0, \\g = 90.0\n"), console);
        assertTrue(console.contains("1) x, y, z\n2) -x, y+1/2, -z+1/2\n3) -x, -y, -z\n4) x, -y+1/2, z+1/2\n"), console);
        assertTrue(console.contains("1) C     0.100     0.200     0.300\n2) Cl     0.300     0.200     0.300\n3) H     0.100     0.350     0.300\n"), console);
        assertTrue(console.contains("In unit cell there is 4 molecules, 3 atoms each."), console);

        String[] files = {"dft_mol", "mp2_mol", "dft_cry", "dft_001", "mp2_001"};
        for (int i = 0; i < files.length; i++) {
            String text = Files.readString(new File(cif.getParentFile(), "test_" + files[i] + ".gjf").toPath());
            // Each file starts with its pane's header and a blank line, with CRLF line ends for
            // GJF.
            assertTrue(text.startsWith("%chk=" + panes[i] + "\r\n# header of " + panes[i] + "\r\n\r\n"), files[i]);
        }

        // a = 5, b = 6, c = 7, beta = 100: xz = 7 cos 100 = -1.21554, zz = 7 sin 100 = 6.89365
        String[] mol = Files.readString(new File(cif.getParentFile(), "test_dft_mol.gjf").toPath()).split("\r\n");
        assertEquals("Single molecule DFT calculation.", mol[3]);
        assertEquals("0 1", mol[5]);
        // C at (0.1, 0.2, 0.3): x = 5·0.1 - 1.21554·0.3 = 0.13534, y = 6·0.2 = 1.2, z =
        // 6.89365·0.3 = 2.06810.
        assertAtom(mol[6], "C", 0.13534, 1.2, 2.06810);
        assertAtom(mol[7], "Cl", 1.13534, 1.2, 2.06810);
        assertAtom(mol[8], "H", 0.13534, 2.1, 2.06810);

        String cry = Files.readString(new File(cif.getParentFile(), "test_dft_cry.gjf").toPath());
        // The last three lines are the cell vectors as Tv: a along x, b along y and c in the xz
        // plane.
        assertTrue(cry.endsWith("Tv     5.000     0.000     0.000\r\nTv     0.000     6.000     0.000\r\nTv    -1.215     0.000     6.893\r\n\r\n"), cry);
        // Removing the six lines before the atoms and the three Tv lines leaves 12 atoms, 4
        // molecules of 3; split drops the trailing empty strings.
        assertEquals(12, cry.split("\r\n").length - 6 - 3);

        // pair 1: operation 2 in cell (0,0,0); closest contact H3A (0.1,0.35,0.3) - C1' (-0.1,0.7,0.2)
        String[] pair = Files.readString(new File(cif.getParentFile(), "test_dft_001.gjf").toPath()).split("\r\n");
        assertTrue(pair[3].startsWith("Pair 0-1 (DFT), Rmin = ") && pair[3].endsWith(" A."), pair[3]);
        // Token 5 of the title is Rmin: H at (0.13534, 2.1, 2.06810) to C' at (-0.74311, 4.2,
        // 1.37873) gives sqrt(0.87845² + 2.1² + 0.68937²) = 2.37842.
        assertEquals(2.37842, Double.parseDouble(pair[3].split(" ")[5]), 0.0005);
        assertAtom(pair[6], "C", 0.13534, 1.2, 2.06810);
        // Operation 2 maps C (0.1, 0.2, 0.3) to (-0.1, 0.7, 0.2), so x = -0.5 - 1.21554·0.2 =
        // -0.74311 and z = 6.89365·0.2 = 1.37873.
        assertAtom(pair[9], "C", -0.74311, 4.2, 1.37873);
        assertAtom(pair[10], "Cl", -1.74311, 4.2, 1.37873);
        assertAtom(pair[11], "H", -0.74311, 5.1, 1.37873);
        assertTrue(new File(cif.getParentFile(), "test_mp2_001.gjf").exists());
    }

    @Test
    void radiusAndFormatChangeThePairsAndTheFiles() throws Exception {
        File near = cif("near");
        File far = cif("far");
        // A 3 Å radius must find fewer pairs than 6 Å, and separate folders keep the two counts
        // apart.
        int few = save(near, 3, "COM");
        JLabel label = Gui.get("radius_e");
        JButton button = Gui.get("save_but");
        assertEquals("Search for molecules in 3 Å radius...", label.getText());
        assertEquals("Save COM files...", button.getText());
        String com = Files.readString(new File(near.getParentFile(), "test_dft_mol.com").toPath());
        // COM files use bare LF line ends, while GJF files use only CRLF.
        assertFalse(com.contains("\r"));
        // Only files of the selected format are written.
        assertFalse(new File(near.getParentFile(), "test_dft_mol.gjf").exists());

        int many = save(far, 6, "GJF");
        assertEquals("Save GJF files...", button.getText());
        assertTrue(few > 0 && few < many, few + " < " + many);
        String gjf = Files.readString(new File(far.getParentFile(), "test_dft_cry.gjf").toPath());
        assertFalse(gjf.replace("\r\n", "").contains("\n"));
    }

    @Test
    void saveReadsAlignedColumnsUpToTheEndOfTheFile() throws Exception {
        File cif = cif("aligned");
        // Widening every space to three and trimming the final newline checks that columns split
        // on runs of spaces and that the last row is read without a closing line break.
        Files.writeString(cif.toPath(), Files.readString(cif.toPath()).replace(" ", "   ").trim());
        int before = Gui.console().length();
        assertTrue(save(cif, 6, "GJF") > 0);
        String console = Gui.console().substring(before);
        assertTrue(console.contains("1) C     0.100     0.200     0.300\n2) Cl     0.300     0.200     0.300\n3) H     0.100     0.350     0.300\n"), console);
    }

    @Test
    void saveReportsWhatItCannotUse() throws Exception {
        File cif = cif("bad");
        String text = Files.readString(cif.toPath());
        int before = Gui.console().length();
        // A missing CIF is reported on the console along with the exception's text.
        save(new File(dir, "missing.cif"), 6, "GJF");
        assertTrue(Gui.console().substring(before).startsWith("Error saving files: java.io.FileNotFoundException"));

        // A numbered operation line cannot be evaluated; the message gives its position, 1, and no
        // pair files are written.
        Files.writeString(cif.toPath(), text.replace("'x, y, z'", "1 'x, y, z'"));
        assertEquals(0, save(cif, 6, "GJF"));
        assertTrue(Gui.console().endsWith("Error: symmetry operation 1 cannot be evaluated.\n"));

        // Upper-case coordinates are not evaluated either, and the error names operation 3; no
        // molecule file appears, so the check comes before any file is written.
        Files.writeString(cif.toPath(), text.replace("'-x, -y, -z'", "'-X, -Y, -Z'"));
        assertEquals(0, save(cif, 6, "GJF"));
        assertTrue(Gui.console().endsWith("Error: symmetry operation 3 cannot be evaluated.\n"));
        assertFalse(new File(cif.getParentFile(), "test_dft_mol.gjf").exists());
    }

    @Test
    void rulesThatReadAndWriteTheFiles() {
        // ftrim drops the bracketed uncertainty, strim takes the quoted value, and stripLabel
        // keeps the element symbol by cutting at the first digit.
        assertEquals(5.0f, Main.ftrim("5.000(2)"));
        assertEquals(-0.25f, Main.ftrim("-0.25"));
        assertEquals("P 21/c", Main.strim("_symmetry_space_group_name_H-M   'P 21/c'"));
        assertEquals("Cl", Main.stripLabel("Cl1"));
        assertEquals("H", Main.stripLabel("H3A"));
        assertEquals("C", Main.stripLabel("C12"));
        assertEquals("Fe", Main.stripLabel("Fe"));
        // onFields pads to three digits and leaves longer numbers whole.
        assertEquals("007", Main.onFields(7));
        assertEquals("042", Main.onFields(42));
        assertEquals("123", Main.onFields(123));
        assertEquals("1000", Main.onFields(1000));
        // fieldRound gives a nine-character right-aligned field with three decimals. As the values
        // show, digits past the third decimal are dropped, so 12.3456 gives 12.345 and 1.9996
        // gives 1.999, and -0.0004 loses its sign.
        assertEquals("   12.345", Main.fieldRound(12.3456f));
        assertEquals("   -0.500", Main.fieldRound(-0.5f));
        assertEquals("    1.999", Main.fieldRound(1.9996f));
        assertEquals("    0.000", Main.fieldRound(0.0004f));
        assertEquals("    0.000", Main.fieldRound(-0.0004f));
        assertEquals(" 1234.500", Main.fieldRound(1234.5f));
        assertEquals("-1234.500", Main.fieldRound(-1234.5f));
    }
}
