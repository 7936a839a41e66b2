/*
 * Keeps a stack of color schemes in which each entry is already merged over the one beneath it, so
 * the top is the full effective scheme. Popping restores the previous merged scheme exactly. One
 * shared instance comes from createInstance, or lazily from getInstance with an empty scheme.
 * releaseInstance drops it so the next getInstance starts over. getColorScheme(String) overlays a
 * title's scheme without touching the stack.
 */
package com.belrilor.mdp.ui.branding;

import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.Colors;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;

import java.util.Stack;

public class ColorContext
{
    private static ColorContext sharedContext;
    /**
     * Returned whenever the stack is empty and merged under the first push, so getColorScheme
     * never returns null.
     */
    private static ColorScheme emptyColorScheme = new ColorScheme();

    private Stack globalStack = new Stack();

    public static ColorContext createInstance(ColorScheme colorScheme)
    {
        sharedContext = new ColorContext(colorScheme);
        return sharedContext;
    }

    public static ColorContext getInstance()
    {
        // this call is not synchronized, so we might
        // create two instances.
        if (sharedContext == null)
        {
        	sharedContext = new ColorContext(emptyColorScheme);
        }
        return sharedContext;
    }
    
    public static void releaseInstance()
    {
        sharedContext = null;
    }

    /**
     * The stack is still empty here, so the scheme is merged over the empty scheme. A null
     * argument pushes the empty scheme itself.
     */
    public ColorContext(ColorScheme colorScheme)
    {
        pushColorScheme(colorScheme);
    }
    
    

    public int getColorSchemeCount()
    {
    	return globalStack.size();
    }

    public void pushColorScheme(ColorScheme colorScheme)
    {
    	globalStack.push( mergeSchemes(getColorScheme(), colorScheme) );
    }

    /**
     * Returns the empty scheme instead of throwing when nothing is left.
     */
    public ColorScheme popColorScheme()
    {    	
    	return globalStack.isEmpty() 
    		? emptyColorScheme
        	: (ColorScheme) globalStack.pop();
    }

    public ColorScheme getColorScheme()
    {
        if (globalStack.isEmpty())
        {
            return emptyColorScheme;
        }
        else
        {
        	return (ColorScheme) globalStack.peek();
        }
    }    
    
    /**
     * If the title or its scheme is missing, the current top scheme comes back unchanged.
     */
    public ColorScheme getColorScheme(String documentId)
    {
    	TitleManager titleManager = TitleManager.getInstance();
    	Title title = titleManager.getTitle(documentId);
    	ColorScheme titleScheme = null;
    	
        if (title != null) {   	
        	titleScheme = title.getColorScheme();
        }
        
        return mergeSchemes(getColorScheme(), titleScheme);
    }
    
    /**
     * Each of the four color groups comes from scheme, falling back to defaultScheme where it has
     * none. For example, a scheme with only view header colors over a full base yields a new
     * scheme with that header and the base's other three. One null argument returns the other;
     * both null give the empty scheme.
     */
    private ColorScheme mergeSchemes(ColorScheme defaultScheme, ColorScheme scheme)
    {
    	ColorScheme mergedScheme;
    	
    	if ((defaultScheme == null) && (scheme == null)) {
    		mergedScheme = emptyColorScheme;
    	} 
    	else if (defaultScheme == null) {    		
    		mergedScheme = scheme;
    	}
    	else if (scheme == null) {
    		mergedScheme = defaultScheme;
    	}
    	else {
            Colors viewHeader = scheme.getViewHeaderColors();
            Colors viewBody = scheme.getViewBodyColors();
            Colors popupHeader = scheme.getPopupHeaderColors();
            Colors popupBody = scheme.getPopupBodyColors();
            
            if (viewHeader == null) 
            	viewHeader = defaultScheme.getViewHeaderColors();
            if (viewBody == null) 
            	viewBody = defaultScheme.getViewBodyColors();
            if (popupHeader == null) 
            	popupHeader = defaultScheme.getPopupHeaderColors();
            if (popupBody == null) 
            	popupBody = defaultScheme.getPopupBodyColors();
            
            mergedScheme = new ColorScheme(viewHeader, viewBody, popupHeader, popupBody);
    	}
    	
    	return mergedScheme;
    }
}
