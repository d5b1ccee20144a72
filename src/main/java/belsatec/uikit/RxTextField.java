/*
 * Limits the text length with a document filter. Typing, pasting and programmatic inserts all end
 * in replace, which shortens the new text to the room left before it reaches the document. The
 * filter reads m_MaxLength on each edit, so setMaxLength applies from the next edit without
 * changing existing text.
 */
package belsatec.uikit;

import javax.swing.BoxLayout;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** A text field that can limit the length of its text. */
public class RxTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	/** Layout axes of the panels that hold text fields. */
	public static final int HORIZONTAL = BoxLayout.X_AXIS;
	public static final int VERTICAL = BoxLayout.Y_AXIS;

	private int m_MaxLength = 0;

	public RxTextField(int columns) {
		this(columns, 0);
	}

	/** maxLength 0 leaves the length free. */
	public RxTextField(int columns, int maxLength) {
		super(columns);
		m_MaxLength = maxLength;
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				// An insert is a replace of zero characters, so the limit is checked in one place.
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				if (text != null && m_MaxLength > 0) {
					// Room once the replaced characters are gone: with a limit of 10, a document 8
					// long and 2 replaced, 10 - 8 + 2 = 4 characters fit.
					int room = m_MaxLength - fb.getDocument().getLength() + length;
					// A negative room, where the text is already over a lowered limit, inserts
					// nothing but still removes the replaced range.
					if (text.length() > room)
						text = text.substring(0, Math.max(0, room));
				}
				fb.replace(offset, length, text, attrs);
			}
		});
	}

	public void setMaxLength(int maxLength) {
		m_MaxLength = maxLength;
	}
}
