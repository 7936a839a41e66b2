/*
 * Builds a ColorScheme of four text/background Colors pairs (view header, view body, popup header,
 * popup body) from XML, given either as a string or as an already parsed nanoxml element. Both
 * parsers scan the child elements by case-insensitive name and pass each match to parseColors,
 * which yields null unless both colors fall within 0 to 0xFFFFFF. Children with other names are
 * ignored, and a missing section leaves its slot null. Any exception is printed, and the parser
 * then returns null instead of a scheme.
 */
package com.belrilor.mdp.art;

import nanoxml.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class ColorScheme {

	private Colors viewHeader;
	private Colors viewBody;
	private Colors popupHeader;
	private Colors popupBody;

	
	public static ColorScheme parseColorScheme(String cs) {
		ColorScheme colorscheme = null;
		XMLElement xmltag = new XMLElement(new Hashtable(), true, true);
		XMLElement childtag = null;
		Colors viewHeader = null;
		Colors viewBody = null;
		Colors popupHeader = null;
		Colors popupBody = null;
		try {
			//parse
			ByteArrayInputStream bais = new ByteArrayInputStream(cs.getBytes("UTF-8"));
			xmltag.parseFromReader(new InputStreamReader(bais, "UTF-8"));
			// An xml_topic root is unwrapped to its second child (index 1); with fewer than two
			// children, elementAt throws and the method returns null.
			if("xml_topic".equalsIgnoreCase(xmltag.getName()))
				xmltag = (XMLElement) xmltag.getChildren().elementAt(1);
			for(int i = 0; i < xmltag.countChildren(); i++) {
				childtag = (XMLElement) xmltag.getChildren().elementAt(i);
				String childname = childtag.getName();
				// If a section name repeats, the last one wins, even when it parses to null.
				if("view_header".equalsIgnoreCase(childname))
					viewHeader = parseColors(childtag);
				else if("view_body".equalsIgnoreCase(childname))
					viewBody = parseColors(childtag);
				else if("popup_header".equalsIgnoreCase(childname))
					popupHeader = parseColors(childtag);
				else if("popup_body".equalsIgnoreCase(childname))
					popupBody = parseColors(childtag);
			}
			// A scheme is built even if no section matched, so callers should test isEmpty rather
			// than only test for null.
			colorscheme = new ColorScheme(viewHeader, viewBody, popupHeader, popupBody);
		} 
		catch (Exception e) {
			System.out.println("ColorScheme.parseColorScheme: " + e);
		}
		return colorscheme;
	}
	
	
	/**
	 * Unlike the string form, this does no xml_topic unwrapping, so the caller must pass the
	 * element whose children are the sections.
	 */
	public static ColorScheme parseColorScheme(XMLElement xmltag) {
		ColorScheme colorscheme = null;
		Colors viewHeader = null;
		Colors viewBody = null;
		Colors popupHeader = null;
		Colors popupBody = null;
		try {
			Enumeration e = xmltag.enumerateChildren();
			while(e.hasMoreElements()) {
				XMLElement childtag = (XMLElement)e.nextElement();
				String childname = childtag.getName();
				if("view_header".equalsIgnoreCase(childname))
					viewHeader = parseColors(childtag);
				else if("view_body".equalsIgnoreCase(childname))
					viewBody = parseColors(childtag);
				else if("popup_header".equalsIgnoreCase(childname))
					popupHeader = parseColors(childtag);
				else if("popup_body".equalsIgnoreCase(childname))
					popupBody = parseColors(childtag);
			}
			colorscheme = new ColorScheme(viewHeader, viewBody, popupHeader, popupBody);
		} 
		catch (Exception e) {
			System.out.println("ColorScheme.parseColorScheme: " + e);
		}
		return colorscheme;
	}
	
	
	private static Colors parseColors(XMLElement xmltag) {
		Colors colors = null;
		// The -1 start fails the range check below, so a missing tag voids the pair. For example,
		// text_color present but no bg_color leaves bg_color at -1 and returns null.
		int text_color = -1;
		int bg_color = -1;
		String childname;
		XMLElement childtag;
		for(int i = 0; i < xmltag.countChildren(); i++) {
			childtag = (XMLElement) xmltag.getChildren().elementAt(i);
			childname = childtag.getName();
			if("text_color".equalsIgnoreCase(childname))
				text_color = Colors.parseColor(childtag.getContent());
			else if("bg_color".equalsIgnoreCase(childname))
				bg_color = Colors.parseColor(childtag.getContent());
		}
		if(text_color < 0 || text_color > 0xFFFFFF ||
		   bg_color < 0 || bg_color > 0xFFFFFF)
			return null;
		return new Colors(text_color, bg_color);
	}
	
	
	/**
	 * All four slots start null, so isEmpty is true until a setter runs.
	 */
	public ColorScheme() {
	}
	
	
	public ColorScheme(Colors viewHeader, Colors viewBody, Colors popupHeader, Colors popupBody) {
		this.viewHeader = viewHeader;
		this.viewBody = viewBody;
		this.popupHeader = popupHeader;
		this.popupBody = popupBody;
	}

	
	public boolean isEmpty() {
		return (viewHeader == null && viewBody == null && popupHeader == null && popupBody == null);
	}
		
	
	public Colors getViewHeaderColors() {
		return viewHeader;
	}
	
	
	public void setViewHeaderColors(Colors colors) {
		viewHeader = colors;
	}
	
	
	public Colors getViewBodyColors() {
		return viewBody;
	}
	
	
	public void setViewBodyColors(Colors colors) {
		viewBody = colors;
	}
	
	
	public Colors getPopupHeaderColors() {
		return popupHeader;
	}
	
	
	public void setPopupHeaderColors(Colors colors) {
		popupHeader = colors;
	}
	
	
	public Colors getPopupBodyColors() {
		return popupBody;
	}
	
	
	public void setPopupBodyColors(Colors colors) {
		popupBody = colors;
	}
}
