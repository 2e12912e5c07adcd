package com.oblezo.android.pico.ui;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Class used to implement a spanned string with highlighting features.
 */
public class TextWithHighlighting implements Spanned {


	/**
	 * Highlighting types.
	 */
	public enum HighlightType {
		Only_FOREGROUND, Only_BACKGROUND, FOREGROUND_AND_BACKGROUND;
	}

	// the original text
	private String fullText;
	// the (compared) text to highlighted
	private String comparedText;
	// search text - the string to search in the text
	private String searchText;
	
	/**
	 * Half-open range [highlightStart, highlightend) into comparedText. 0,0 means no match.
	 */
	private int highlightStart;
	private int highlightend;

	private int backColor = Color.GRAY;
	private int foreColor = Color.RED;
	private HighlightType highlightType = HighlightType.Only_BACKGROUND;

	// spanned needed for highlighting
	private Spanned spann = new SpannedString("");

	/**
	 * Constructor with only the whole text, without highlithing functionality
	 * 
	 * @param fullText the whole text to be part or this text will be highlighted
	 */
	public TextWithHighlighting(final String fullText){
		this.fullText = fullText;
		// Without a search text, highlightText throws NullPointerException from indexOf. The catch
		// in highlightText swallows it, and nothing is highlighted.
		this.comparedText = fullText;
		spann = new SpannableString(fullText);
	}

	/**
	 * Constructor with only the whole text, without highlithing functionality
	 * 
	 * @param fullText the whole text to be part or this text will be highlighted
	 * @param compareText a filter of the full text
	 */
	public TextWithHighlighting(final String fullText, final String compareText) {
		this.fullText = fullText;
		this.comparedText = compareText;
		spann = new SpannableString(fullText);
	}

	/** Constructor with all values
	 * @param fullText the whole text to be part or this text will be highlighted
	 * @param valueToHighlight the text to be highlighted
	 * @param colorBack the background color of the spanner
	 * @param colorFore the foreground color of the spanner
	 * @param highlightType  Enum type @HighlightType defining the type of the highlighted solution .
	 */
	public TextWithHighlighting(final String fullText,
			final String valueToHighlight, final int colorBack,
			final int colorFore, final HighlightType highlightType) {
		this.fullText = fullText;
		this.comparedText = fullText;
		this.searchText = valueToHighlight;
		this.backColor = colorBack;
		this.foreColor = colorFore;
		this.highlightType = highlightType;

		spann = new SpannableString(fullText);
	}

	/**
	 * Main function to highlight the searchText text into full text
	 */
	public void highlightText() {
		try {
			getHighlightIndex();
			// if found index
			if (highlightStart != 0 || highlightend !=0) {
				// The cast holds because every constructor sets spann to a SpannableString.
				Spannable textToSpan = (Spannable) spann;
				switch (highlightType) {
				case Only_FOREGROUND:
					textToSpan.setSpan(new ForegroundColorSpan(foreColor),
							highlightStart, highlightend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case Only_BACKGROUND:
					textToSpan.setSpan(new BackgroundColorSpan(backColor),
							highlightStart, highlightend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					break;
				case FOREGROUND_AND_BACKGROUND:
					textToSpan.setSpan(new ForegroundColorSpan(foreColor),
							highlightStart, highlightend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					textToSpan.setSpan(new BackgroundColorSpan(backColor),
							highlightStart, highlightend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;

				default:
					break;
				}

				// Spans are added to the same object each time, so repeated calls stack highlights
				// instead of replacing them.
				spann = textToSpan;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Function to find the index of the searchText param in comparedText.
	 */
	private void getHighlightIndex() {
		// if not contain
		if (comparedText.indexOf(searchText) < 0) {
			highlightStart = 0;
			highlightend = 0;
		} else {
			highlightStart = comparedText.indexOf(searchText);
			// For example, "lo" in "hello" gives start 3 and end 5.
			highlightend = highlightStart + searchText.length();
		}
	}
	// Spanned overriding methods

	@Override
	public int getSpanEnd(Object tag) {
		// getSpanStart, getSpanEnd and getSpanFlags ignore tag and report only the single highlight range.
		return highlightend;
	}

	@Override
	public int getSpanFlags(Object tag) {
		return 0;
	}

	@Override
	public int getSpanStart(Object tag) {
		return highlightStart;
	}

	@Override
	public <T> T[] getSpans(int start, int end, Class<T> type) {
		// The spans of the requested type come from the underlying spanned text.
		return spann.getSpans(start, end, type);
	}

	@Override
	public int nextSpanTransition(int start, int limit,
			@SuppressWarnings("rawtypes") Class type) {
		return spann.nextSpanTransition(start, limit, type);
	}

	// Charseq overriding methods

	@Override
	public char charAt(int index) {

		// charAt, length and subSequence all read fullText.
		return fullText.charAt(index);
	}

	@Override
	public int length() {
		return fullText.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return fullText.subSequence(start, end);
	}

	//Getters and Setters 
	
	/**
	 * @return the fullText
	 */
	public String getFullText() {
		return fullText;
	}

	/**
	 * @return the searchText
	 */
	public String getSearchText() {
		return searchText;
	}

	/**
	 * @param searchText the searchText to set
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * @return the backColor
	 */
	public int getBackColor() {
		return backColor;
	}

	/**
	 * @param backColor the backColor to set
	 */
	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	/**
	 * @return the foreColor
	 */
	public int getForeColor() {
		return foreColor;
	}

	/**
	 * @param foreColor the foreColor to set
	 */
	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	/**
	 * @return the highlightType
	 */
	public HighlightType getHighlightType() {
		return highlightType;
	}

	/**
	 * @param highlightType the highlightType to set
	 */
	public void setHighlightType(HighlightType highlightType) {
		this.highlightType = highlightType;
	}

	/**
	 * @return the spann
	 */
	public Spanned getSpanned(){
		
		return spann;

	}

	
}
