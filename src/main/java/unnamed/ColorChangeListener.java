package unnamed;

/**
 * Told by a ColorPickerView each time a colour is picked, from a preset button or the RGB sliders;
 * the menu that owns the picker stores the colour and redraws.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
