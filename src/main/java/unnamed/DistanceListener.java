package unnamed;

/**
 * Told by an input panel (DistanceKeypad, InputPanel's subclasses) when its entry is accepted or
 * cancelled; the activity that shows the panel implements it.
 */
public interface DistanceListener {
    void onAccept();

    void onCancel();
}
