package org.valrilor.ui.editor.diagram.style.preference;

import com.swtdesigner.SWTResourceManager;

import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.diagram.style.ComponentVisualization;
import org.valrilor.ui.editor.diagram.style.ConnectorVisualization;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.PortVisualization;
import org.valrilor.ui.editor.diagram.style.RoleVisualization;
import org.valrilor.ui.editor.diagram.visualization.VisualizationStrategyManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * A page of the default look of one kind of element (style 1 component, 2 connector, 3 port,
 * 4 role): its shape, fill, outline and text colours, size and outline width. The values live in
 * the plug-in's preference store under the page's prefix (_storeType); the subclasses hand the
 * edited style (_vis) to the model's default type of their kind.
 */
public abstract class VisPreferences extends PreferencePage {

    /**
     * Indexed by style - 1, so the order must stay component, connector, port, role, and each
     * subclass's _storeType must equal its entry here.
     */
    private static final String[] PREFIXES = { "ComponentVisualization.", "ConnectorVisualization.",
        "PortVisualization.", "RoleVisualization." };

    /**
     * Appended to a prefix, e.g. "PortVisualization." + WIDTH gives the key
     * "PortVisualization.width".
     */
    private static final String SHAPE = "shape";
    private static final String FILL = "fillColor";
    private static final String OUTLINE = "outlineColor";
    private static final String TEXT = "textColor";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String OUTLINE_WIDTH = "outlineWidth";

    /** The kind of element: 1 component, 2 connector, 3 port, 4 role. */
    protected int _style;

    /** The prefix of this page's keys in the preference store. */
    protected String _storeType;

    /** The style edited. */
    protected ElementVisualization _vis;

    /** The default type of the page's kind. */
    protected IAcmeElementType _type;

    private String[] m_strategyIds;
    private Combo m_shape;
    private ColorSelector m_fill;
    private ColorSelector m_outline;
    private ColorSelector m_text;
    private Spinner m_width;
    private Spinner m_height;
    private Spinner m_outlineWidth;

    /**
     * Sets the defaults of the four pages' keys to the built-in look of each kind.
     */
    public static void setDefaults(IPreferenceStore store) {
        // The defaults are the built-in visualizations' own values, so restoring defaults shows
        // the same look as a newly built visualization of each kind.
        for (int style = 1; style <= 4; style++) {
            ElementVisualization vis = builtIn(style);
            String prefix = PREFIXES[style - 1];
            store.setDefault(prefix + SHAPE, vis.getVisualizationStrategyKey());
            PreferenceConverter.setDefault(store, prefix + FILL, vis.getFillColor().getRGB());
            PreferenceConverter.setDefault(store, prefix + OUTLINE, vis.getOutlineColor().getRGB());
            PreferenceConverter.setDefault(store, prefix + TEXT, vis.getTextColor().getRGB());
            store.setDefault(prefix + WIDTH, vis.getSize().width);
            store.setDefault(prefix + HEIGHT, vis.getSize().height);
            store.setDefault(prefix + OUTLINE_WIDTH, vis.getOutlineWidth());
        }
    }

    /**
     * @return the built-in style of a kind (1 component, 2 connector, 3 port, 4 role)
     */
    private static ElementVisualization builtIn(int style) {
        // Any style other than 1, 2 or 3 gives a role visualization, but callers still index
        // PREFIXES[style - 1], which throws outside 1 to 4.
        switch (style) {
            case 1:
                return new ComponentVisualization();
            case 2:
                return new ConnectorVisualization();
            case 3:
                return new PortVisualization();
            default:
                return new RoleVisualization();
        }
    }

    /**
     * @return the style of a kind as the preference store holds it (its defaults, when defaults is
     *         true)
     */
    public static ElementVisualization visFromStore(IPreferenceStore store, int style, boolean defaults) {
        ElementVisualization vis = builtIn(style);
        String prefix = PREFIXES[style - 1];
        vis.beginChangeBlock();
        // Keys never given a default read back as the store's default-defaults (empty string, 0,
        // black), so setDefaults has to run before this.
        vis.setVisualizationStrategyKey(defaults ? store.getDefaultString(prefix + SHAPE) : store.getString(prefix + SHAPE));
        vis.setFillColor(color(store, prefix + FILL, defaults));
        vis.setOutlineColor(color(store, prefix + OUTLINE, defaults));
        vis.setTextColor(color(store, prefix + TEXT, defaults));
        vis.setSize(new Dimension(defaults ? store.getDefaultInt(prefix + WIDTH) : store.getInt(prefix + WIDTH),
                defaults ? store.getDefaultInt(prefix + HEIGHT) : store.getInt(prefix + HEIGHT)));
        vis.setOutlineWidth(defaults ? store.getDefaultInt(prefix + OUTLINE_WIDTH) : store.getInt(prefix + OUTLINE_WIDTH));
        vis.endChangeBlock();
        return vis;
    }

    private static org.eclipse.swt.graphics.Color color(IPreferenceStore store, String key, boolean defaults) {
        RGB rgb = defaults ? PreferenceConverter.getDefaultColor(store, key) : PreferenceConverter.getColor(store, key);
        return SWTResourceManager.getColor(rgb.red, rgb.green, rgb.blue);
    }

    @Override
    protected IPreferenceStore doGetPreferenceStore() {
        // All four pages share the plug-in's store; only the key prefixes keep them apart.
        return AcmeUIPlugin.getDefault().getPreferenceStore();
    }

    /**
     * @return the style of this page's kind as stored in the preferences
     */
    protected ElementVisualization loadVisFromStore(int style) {
        return visFromStore(getPreferenceStore(), style, false);
    }

    /**
     * Builds the page's controls; every change goes straight into _vis.
     */
    protected Control createContentsArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(2, false));

        new Label(area, SWT.NONE).setText("Shape:");
        m_shape = new Combo(area, SWT.READ_ONLY);
        // The combo items are added in this order, so a combo index is also an index into
        // m_strategyIds; the selection listener and showVis rely on that.
        m_strategyIds = VisualizationStrategyManager.getStrategyIDs().toArray(new String[0]);
        for (String id : m_strategyIds) {
            m_shape.add(VisualizationStrategyManager.getStrategyDisplayName(id));
        }
        m_shape.addListener(SWT.Selection, e -> _vis.setVisualizationStrategyKey(m_strategyIds[m_shape.getSelectionIndex()]));

        m_fill = colorSelector(area, "Fill color:");
        m_fill.addListener(e -> _vis.setFillColor(swtColor(m_fill)));
        m_outline = colorSelector(area, "Outline color:");
        m_outline.addListener(e -> _vis.setOutlineColor(swtColor(m_outline)));
        m_text = colorSelector(area, "Text color:");
        m_text.addListener(e -> _vis.setTextColor(swtColor(m_text)));

        // Spinner.setSelection clamps values out of range, so a stored width of 0 is shown as 1,
        // and since the spinners report to _vis, 1 ends up there.
        m_width = spinner(area, "Width:", 1, 1000);
        m_height = spinner(area, "Height:", 1, 1000);
        m_width.addListener(SWT.Modify, e -> _vis.setSize(new Dimension(m_width.getSelection(), m_height.getSelection())));
        // Each listener rebuilds the whole size from both spinners, so changing one keeps the
        // other's current value.
        m_height.addListener(SWT.Modify, e -> _vis.setSize(new Dimension(m_width.getSelection(), m_height.getSelection())));
        m_outlineWidth = spinner(area, "Outline width:", 0, 20);
        m_outlineWidth.addListener(SWT.Modify, e -> _vis.setOutlineWidth(m_outlineWidth.getSelection()));

        // Runs only after every control and listener exists, because showVis sets all of them.
        showVis();
        return area;
    }

    private static ColorSelector colorSelector(Composite area, String label) {
        new Label(area, SWT.NONE).setText(label);
        return new ColorSelector(area);
    }

    private static org.eclipse.swt.graphics.Color swtColor(ColorSelector selector) {
        RGB rgb = selector.getColorValue();
        return SWTResourceManager.getColor(rgb.red, rgb.green, rgb.blue);
    }

    private static Spinner spinner(Composite area, String label, int min, int max) {
        new Label(area, SWT.NONE).setText(label);
        Spinner spinner = new Spinner(area, SWT.BORDER);
        // setValues(selection, minimum, maximum, digits, increment, pageIncrement): starts at min,
        // whole numbers, steps of 1 and 10.
        spinner.setValues(min, min, max, 0, 1, 10);
        return spinner;
    }

    /**
     * Sets the controls to the values of _vis.
     */
    private void showVis() {
        // Spinners report their new values to _vis, so every value is read before any is shown.
        Dimension size = _vis.getSize().getCopy();
        int outlineWidth = _vis.getOutlineWidth();
        // A key not among the strategy ids leaves the combo unselected; _vis keeps that key until
        // the user picks a shape.
        int shape = java.util.Arrays.asList(m_strategyIds).indexOf(_vis.getVisualizationStrategyKey());
        if (shape >= 0) {
            m_shape.select(shape);
        }
        m_fill.setColorValue(_vis.getFillColor().getRGB());
        m_outline.setColorValue(_vis.getOutlineColor().getRGB());
        m_text.setColorValue(_vis.getTextColor().getRGB());
        m_width.setSelection(size.width);
        m_height.setSelection(size.height);
        m_outlineWidth.setSelection(outlineWidth);
    }

    /**
     * Stores the values of _vis in the preference store.
     */
    @Override
    public boolean performOk() {
        // Written under _storeType but read back under PREFIXES[_style - 1]; the two agree only
        // while the subclass sets both to the same kind.
        IPreferenceStore store = getPreferenceStore();
        store.setValue(_storeType + SHAPE, _vis.getVisualizationStrategyKey());
        PreferenceConverter.setValue(store, _storeType + FILL, _vis.getFillColor().getRGB());
        PreferenceConverter.setValue(store, _storeType + OUTLINE, _vis.getOutlineColor().getRGB());
        PreferenceConverter.setValue(store, _storeType + TEXT, _vis.getTextColor().getRGB());
        store.setValue(_storeType + WIDTH, _vis.getSize().width);
        store.setValue(_storeType + HEIGHT, _vis.getSize().height);
        store.setValue(_storeType + OUTLINE_WIDTH, _vis.getOutlineWidth());
        return super.performOk();
    }

    /**
     * Puts the built-in look back into _vis and the controls (stored only on OK or Apply).
     */
    @Override
    protected void performDefaults() {
        // _vis becomes a new object. The control listeners read the _vis field on each event, so
        // they edit the new one, and the subclasses hand this one to the model.
        _vis = visFromStore(getPreferenceStore(), _style, true);
        // m_shape is null until createContentsArea has run; then only _vis is reset.
        if (m_shape != null) {
            showVis();
        }
        super.performDefaults();
    }
}
