/*
 * Converts a jsoup element tree to plain text by walking every node depth-first with
 * NodeTraversor, letting HtmlTextBuilder append text as each node is entered (head) and left
 * (tail). Block elements add line breaks, list items get a " * " bullet, and links get their href
 * in angle brackets after the link text. appendText wraps the output near 80 columns, tracking the
 * length of the current line.
 */
package com.dranevel.guru.util;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class HtmlToText {
	public HtmlToText() {
	}

	public String toPlainText(Element element) {
		HtmlTextBuilder htmlTextBuilder = new HtmlTextBuilder();
		NodeTraversor.traverse(htmlTextBuilder, element);

		return htmlTextBuilder.toString();
	}

	/**
	 * Holds the growing output and the length of its last line between visits.
	 */
	private static class HtmlTextBuilder implements NodeVisitor {
		private int lineLength;
		private StringBuilder buffer;

		HtmlTextBuilder() {
			this.lineLength = 0;
			this.buffer = new StringBuilder();
		}

		@Override
		public void tail(Node node, int depth) {
			String name = node.nodeName();
			String text = "";

			if (StringUtil.in(name, "br", "dd", "dt", "p", "h1", "h2", "h3", "h4", "h5")) {
				text = "\n";
			} else {
				if (!name.equals("a")) {
					return;
				}

				// A link with text "docs" and href "/x" produces "docs </x>".
				text = String.format(" <%s>", node.attr("href"));
			}

			this.appendText(text);
		}

		@Override
		public void head(Node node, int depth) {
			String name = node.nodeName();
			String text = "";
			// Only text nodes contribute content; other elements add only separators or nothing.
			if (node instanceof TextNode) {
				text = ((TextNode) node).text();
			} else if (name.equals("li")) {
				text = "\n * ";
			} else if (name.equals("dt")) {
				text = "  ";
			} else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5", "tr")) {
				text = "\n";
			} else {
				return;
			}

			this.appendText(text);
		}

		@Override public String toString() {
			return this.buffer.toString();
		}

		// Appends text, wrapping lines longer than 80 characters at whitespace
		private void appendText(final String text) {
			if (text.startsWith("\n")) {
				// A leading newline starts a new line, so the column count restarts.
				this.lineLength = 0;
			}

			// A lone space is dropped at the very start or after a space or newline, avoiding
			// doubled gaps.
			if (text.equals(" ") &&
					(this.buffer.length() == 0 || StringUtil.in(this.buffer.substring(this.buffer.length() - 1), " ", "\n"))) {
				return;
			}

			// Example: at column 75, "hello world" (11) would reach 86, so "hello " (6) would
			// reach 81 and goes on a new line at 6, then "world" makes 11.
			if (text.length() + this.lineLength > 80) {
				// Splitting on runs of whitespace collapses repeated spaces and drops newlines
				// inside the text.
				String[] words = text.split("\\s+");

				for( int i = 0; i < words.length; ++i ) {
					String word = words[i];
					boolean isLastWord = i == words.length - 1;
					if (!isLastWord) {
						word = word + " ";
					}

					if (word.length() + this.lineLength > 80) {
						this.buffer.append("\n").append(word);
						this.lineLength = word.length();
					} else {
						this.buffer.append(word);
						this.lineLength += word.length();
					}
				}
			} else {
				this.buffer.append(text);
				this.lineLength += text.length();
			}
		}
	}
}
