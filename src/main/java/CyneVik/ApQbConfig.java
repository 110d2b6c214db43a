/*
 * Loads the adapter's current settings into Swing controls, lays them out on one GridBagLayout
 * form and, on Save, writes them back through the adapter's save methods. The constructor fills
 * every control from the adapter's getters and its sitesList before it builds the layout, so the
 * dialog opens showing the stored values. While the dialog is open, the site rows exist only in
 * the table model. save() rebuilds sitesList and sitesHashtable from that model, calls
 * saveSitesList() and saveConfiguration(), and closes the dialog. Cancel and the window's close
 * box only dispose, leaving the adapter untouched.
 */
package CyneVik;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

// Setup window: edits the adapter's settings and writes ApQbAdapter.cfg on Save.
public class ApQbConfig extends JDialog {
    /**
     * The settings source and target: it is read in the constructor and written in save().
     */
    CyneVik_2 adapter;
    JTextField companyPath = field("companyPath");
    /**
     * Fixed country choices. The constructor appends a stored code that is not among them, so that
     * code is not lost.
     */
    JComboBox countryCode = new JComboBox(new String[] {"US", "CA", "UK", "CA7", "UK7"});
    JTextField adjustmentAccount = field("adjustmentAccount");
    JTextField assetAccount = field("assetAccount");
    JTextField cogsAccount = field("cogsAccount");
    JCheckBox pretestOff = new JCheckBox("Pretest off");
    JCheckBox noUpdateCustomers = new JCheckBox("Don't update existing QuickBooks customers");
    JCheckBox usesFullName = new JCheckBox("Item id is the full name");
    JCheckBox useInvoiceNumber = new JCheckBox("Use the AccuPOS invoice number");
    JCheckBox usePaymentItems = new JCheckBox("Use payment items");
    DefaultTableModel sitesModel = new DefaultTableModel(new String[] {"Site name", "Company file", "Inventory site"}, 0);
    JTable sitesTable = new JTable(sitesModel);

    public ApQbConfig(CyneVik_2 adapter, boolean modal) {
        // A null owner frame gives the dialog Swing's shared hidden owner, so it can be shown
        // without a main window.
        super((Frame) null, "QuickBooks Adapter Setup", modal);
        this.adapter = adapter;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        companyPath.setText(nz(adapter.getCompanyPath()));
        // Null becomes empty text, then spaces are trimmed and the case is raised, so " ca "
        // selects CA.
        String code = nz(adapter.getCountryCode()).trim().toUpperCase();
        if (code.isEmpty()) code = "US";    // the adapter treats "" as US
        // An unlisted code such as MX is added as an extra choice and then selected, so saving
        // without touching the box writes it back unchanged.
        if (((DefaultComboBoxModel) countryCode.getModel()).getIndexOf(code) < 0) countryCode.addItem(code);
        countryCode.setSelectedItem(code);
        adjustmentAccount.setText(nz(adapter.getAdjustmentAccount()));
        assetAccount.setText(nz(adapter.getAssetAccount()));
        cogsAccount.setText(nz(adapter.getCOGSAccount()));
        // The box states that pretest is off, so it starts checked when getPretest() is false.
        pretestOff.setSelected(!adapter.getPretest());
        noUpdateCustomers.setSelected(adapter.getNoUpdateQbCustomers());
        usesFullName.setSelected(adapter.getUsesFullName());
        useInvoiceNumber.setSelected(adapter.getUseInvoiceNumber());
        usePaymentItems.setSelected(adapter.getUsePaymentItems());
        // Each element is cast to Site, and null fields show as empty cells. A null list leaves
        // the table empty.
        if (adapter.sitesList != null) {
            for (Object o : adapter.sitesList) {
                Site site = (Site) o;
                sitesModel.addRow(new Object[] {nz(site.name), nz(site.path), nz(site.itemSite)});
            }
        }

        JButton browse = button("Browse…", "browse");
        JButton addSite = button("Add", "addSite");
        JButton removeSite = button("Remove", "removeSite");
        JButton save = button("Save", "save");
        JButton cancel = button("Cancel", "cancel");
        countryCode.setName("countryCode");
        pretestOff.setName("pretestOff");
        noUpdateCustomers.setName("noUpdateCustomers");
        usesFullName.setName("usesFullName");
        useInvoiceNumber.setName("useInvoiceNumber");
        usePaymentItems.setName("usePaymentItems");
        sitesTable.setName("sitesTable");
        sitesTable.setPreferredScrollableViewportSize(new Dimension(560, 110));
        // Makes a cell edit commit when focus leaves the table, for example when the user clicks
        // Save, so a half-typed value is kept.
        sitesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // The grid has three columns: labels in 0, fields in 1 (spanning into 2 when there is no
        // extra control), and Browse in 2. Each line() call returns the next free row.
        JPanel form = new JPanel(new GridBagLayout());
        int row = 0;
        row = line(form, row, "QuickBooks company file:", companyPath, browse);
        row = line(form, row, "Country code:", countryCode, null);
        row = line(form, row, "Inventory adjustments account:", adjustmentAccount, null);
        row = line(form, row, "New item asset account:", assetAccount, null);
        row = line(form, row, "New item COGS account:", cogsAccount, null);
        // The check boxes sit under the fields in column 1, one per row, spanning two columns.
        for (JCheckBox box : new JCheckBox[] {pretestOff, noUpdateCustomers, usesFullName, useInvoiceNumber, usePaymentItems}) {
            form.add(box, at(1, row++, 2, 0));
        }
        form.add(new JLabel("Sites:"), at(0, row++, 1, 0));
        // The table spans all three columns and takes weighty 1, so it is the part that grows when
        // the dialog is made taller.
        GridBagConstraints c = at(0, row++, 3, 1);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        form.add(new JScrollPane(sitesTable), c);
        JPanel siteButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        siteButtons.add(addSite);
        siteButtons.add(removeSite);
        form.add(siteButtons, at(0, row++, 3, 0));
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(save);
        bottom.add(cancel);
        // The Save/Cancel row spans the grid with extra space above it, and the right-aligned
        // FlowLayout pushes the buttons to the right edge.
        c = at(0, row++, 3, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 6, 6, 6);
        form.add(bottom, c);

        browse.addActionListener(e -> browse());
        // Appends an empty row and selects it. Until a site name is typed, it stays a blank row,
        // which save() drops.
        addSite.addActionListener(e -> {
            sitesModel.addRow(new Object[] {"", "", ""});
            int last = sitesModel.getRowCount() - 1;
            sitesTable.setRowSelectionInterval(last, last);
        });
        // Ends any open cell edit first, then removes rows from the highest index down.
        // getSelectedRows() is ascending, and removing row 1 first would shift row 3 to index 2
        // before it is removed.
        removeSite.addActionListener(e -> {
            stopEditing();
            int[] rows = sitesTable.getSelectedRows();
            for (int i = rows.length - 1; i >= 0; i--) sitesModel.removeRow(rows[i]);
        });
        save.addActionListener(e -> save());
        cancel.addActionListener(e -> dispose());
        // Pressing Enter in a field presses Save.
        getRootPane().setDefaultButton(save);

        setContentPane(form);
        pack();
        // A null reference component centres the dialog on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Starts the chooser in the folder of the current path and preselects that file if it exists.
     * A blank path has no parent, so the chooser then opens in its default folder. Only an
     * approved choice changes the text, and it is stored as an absolute path.
     */
    void browse() {
        JFileChooser chooser = new JFileChooser();
        chooser.setName("companyChooser");
        chooser.setFileFilter(new FileNameExtensionFilter("QuickBooks company files (*.qbw)", "qbw"));
        File current = new File(companyPath.getText().trim());
        if (current.getParentFile() != null) chooser.setCurrentDirectory(current.getParentFile());
        if (current.isFile()) chooser.setSelectedFile(current);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            companyPath.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Commits any cell still being edited first, because otherwise the typed value would sit in
     * the editor and not in the model read below. The single-valued settings go through the
     * adapter's save methods. The sites are then rebuilt from the table and set on the adapter
     * before saveSitesList() and saveConfiguration() run, and the dialog closes last.
     */
    void save() {
        stopEditing();
        adapter.saveCompanyPath(companyPath.getText().trim());
        // Saves whatever item is selected, including one appended for an unlisted code.
        adapter.saveCountryCode((String) countryCode.getSelectedItem());
        adapter.saveAdjustmentAccount(adjustmentAccount.getText().trim());
        adapter.saveAssetAccount(assetAccount.getText().trim());
        adapter.saveCOGSAccount(cogsAccount.getText().trim());
        adapter.savePretest(pretestOff.isSelected());
        adapter.saveNoUpdateQbCustomers(noUpdateCustomers.isSelected());
        adapter.saveUsesFullName(usesFullName.isSelected());
        adapter.saveUseInvoiceNumber(useInvoiceNumber.isSelected());
        adapter.saveUsePaymentItems(usePaymentItems.isSelected());
        // saveSitesList() and saveConfiguration() take the sites from the adapter's public fields
        ArrayList sites = new ArrayList();
        Hashtable sitesByName = new Hashtable();
        // Rows become sites in table order. Two rows with the same name both go into the list, but
        // the name table keeps only the later one, because put replaces the earlier entry. Names
        // are trimmed, so "Main " and "Main" collide.
        for (int i = 0; i < sitesModel.getRowCount(); i++) {
            String name = cell(i, 0);
            if (name.isEmpty()) continue;   // a blank row is no site
            Site site = new Site(name, cell(i, 1), cell(i, 2));
            sites.add(site);
            sitesByName.put(site.name, site);
        }
        adapter.sitesList = sites;
        adapter.sitesHashtable = sitesByName;
        adapter.saveSitesList();
        adapter.saveConfiguration();
        dispose();
    }

    /**
     * stopCellEditing writes the editor's value into the model. The isEditing() check means
     * getCellEditor() is not asked for when nothing is being edited.
     */
    void stopEditing() {
        if (sitesTable.isEditing()) sitesTable.getCellEditor().stopCellEditing();
    }

    /**
     * Returns empty text for null, so new rows and cleared cells read as blank. The trim means a
     * name made only of spaces counts as blank in save().
     */
    String cell(int row, int column) {
        Object value = sitesModel.getValueAt(row, column);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Puts the label in column 0 and the field in column 1. The field fills its cells horizontally
     * and takes weightx 1, so it absorbs extra width. The optional extra control goes in column 2.
     * Returns row + 1 for the caller's next line.
     */
    static int line(JPanel form, int row, String label, JComponent field, JComponent extra) {
        form.add(new JLabel(label), at(0, row, 1, 0));
        GridBagConstraints c = at(1, row, extra == null ? 2 : 1, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);
        if (extra != null) form.add(extra, at(2, row, 1, 0));
        return row + 1;
    }

    /**
     * Base constraints: anchored left, with 3-pixel vertical and 6-pixel horizontal insets.
     * Callers change fill, weighty or insets on the returned object when they need to.
     */
    static GridBagConstraints at(int x, int y, int width, double weightx) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.weightx = weightx;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 6, 3, 6);
        return c;
    }

    /**
     * Thirty columns set the preferred width, and the given string becomes the component name.
     */
    static JTextField field(String name) {
        JTextField field = new JTextField(30);
        field.setName(name);
        return field;
    }

    static JButton button(String text, String name) {
        JButton button = new JButton(text);
        button.setName(name);
        return button;
    }

    /**
     * Null becomes empty text, and any other string is returned as it is.
     */
    static String nz(String s) {
        return s == null ? "" : s;
    }
}
