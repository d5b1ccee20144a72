package belsatec.wizards;

import javafx.scene.image.ImageView;

/** The picture that shows what a wizard step does; an animated image (GIF) plays by itself. */
public class AnimatedImageView extends ImageView {
}
