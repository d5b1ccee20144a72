package belsatec.ui;

import javax.swing.event.MouseInputAdapter;

/** Base of the mouse tools that work on an image control: it hears the mouse and its moves. */
public abstract class ImgListener extends MouseInputAdapter {
}
