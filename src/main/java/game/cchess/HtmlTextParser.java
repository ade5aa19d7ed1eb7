/*
 * Collects the text of an HTML parse into the frame: text runs and BR tags append to
 * frame.parsedText, and each FONT start tag replaces frame.parsedAttributes with a copy of its
 * attributes, so the last FONT seen wins. Nothing here clears either field between parses.
 */
package game.cchess;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

final class HtmlTextParser extends HTMLEditorKit.ParserCallback {
	private ChatClientFrame frame;	// ChatClientFrame 物件, 用來存取變數

	// 準備
	HtmlTextParser(final ChatClientFrame frame) {
	    super();
	    this.frame = frame;
	}

	// 處理 HTML
	@Override
	public final void handleText(final char[] chars, final int i) {
		frame.parsedText.append(String.valueOf(chars));
	}

	@Override
	public final void handleStartTag(final HTML.Tag tag, final MutableAttributeSet attributes, final int i) {
		if (tag == HTML.Tag.FONT)
		{
			frame.parsedAttributes = new SimpleAttributeSet(attributes);
		}
	}

	@Override
	public final void handleSimpleTag(final HTML.Tag tag, final MutableAttributeSet attrSet, final int i) {
		if (tag == HTML.Tag.BR)
		{
			frame.parsedText.append("\n");
		}
	}
}
