package ws.cysano.im.ui.chat.view;

/**
 * A tap on one of the compound drawables of a text field (ChatEditText).
 */
public interface DrawableClickListener {

    enum DrawablePosition {
        LEFT, TOP, RIGHT, BOTTOM
    }

    void onClick(DrawablePosition target);
}
