/*
 * Turns branding XML, received as raw bytes, into UI element objects that are all built through an
 * ElementFactory. Each public byte[] entry point decodes the bytes as ISO-8859-1, parses them with
 * NanoXML and checks a root or child tag name without regard to case. It then hands the matching
 * XMLElement to a private method, which walks its direct children and recurses into nested element
 * and action tags. In every child loop a repeated single-valued tag keeps its last value, list
 * tags are appended in document order, and unknown tags are ignored. The three fields are fixed at
 * construction, so one parser instance serves one document and one topic URL.
 */
package com.belrilor.mdp.ui.branding;

import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.TitleManager;
import nanoxml.XMLElement;
import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no state beyond the three constructor arguments, and no method changes them, so one
 * instance can be reused for several parse calls on the same document. All tag comparisons use
 * equalsIgnoreCase, so "Panel_Element" and "panel_element" are treated the same. Most text content
 * is passed through convertToUTF before it reaches the factory.
 */
public class ElementParser {
    
    /**
     * Root tag that parseSplashSequenceElement(byte[]), parseXmlTopic(byte[]) and
     * parseNavigationItem(byte[]) require before they look at any children.
     */
    public static final String ELEMENT_XML_TOPIC                = "xml_topic";
    
    /**
     * Tag names are public so other code can refer to the same vocabulary. Several tags carry
     * meaning by presence alone (for example transient, skip_on_home, click_will_close, replace,
     * close), and for those the tag's text is never read.
     */
    public static final String ELEMENT_DISPLAY                  = "display_element";
    public static final String ELEMENT_GROUP                    = "group_element";
    public static final String ELEMENT_TITLE                    = "title_element";
    public static final String ELEMENT_PANEL                    = "panel_element";
    public static final String ELEMENT_POPUP_PANEL              = "popup_element";
    public static final String ELEMENT_TOPIC_URL                = "topic_url";
    public static final String ELEMENT_SPLASH                   = "splash_element";
    public static final String ELEMENT_NAME                     = "name";
    public static final String ELEMENT_TAB                      = "tab_element";
    public static final String ELEMENT_SCROLL_TO_END            = "scroll_to_end";
    public static final String ELEMENT_APPLICATION              = "application_element";
    public static final String ELEMENT_DESCRIPTION              = "description";
    public static final String ELEMENT_PASSWORD                 = "password";
    public static final String ELEMENT_USER                     = "user";
    public static final String ELEMENT_UNINSTALL_ACTION         = "uninstall_action";
    public static final String ELEMENT_PLAY_MEDIA_ACTION        = "play_media_action";
    public static final String ELEMENT_FREE_RESOURCES_ACTION    = "free_resources_action";
    public static final String ELEMENT_SHOW_APPLICATION_ACTION  = "show_application_action";
    public static final String ELEMENT_SERIAL                   = "serial";
    public static final String ELEMENT_TEXT_COLOR               = "text_color";
    public static final String ELEMENT_BG_COLOR                 = "bg_color";
    /**
     * Read only inside a font tag by parseFontElement, where its text goes through getColorVal.
     */
    public static final String COLOR_ELEMENT                    = "color";
    public static final String ELEMENT_ICON                     = "icon";
    /**
     * Names a nested message block that is parsed into a MessageElement, while ELEMENT_MESSAGE_STR
     * below names a plain text child used as a missing-resource message or a result-limit message.
     */
    public static final String ELEMENT_MESSAGE                  = "message_element";
    public static final String ELEMENT_EXPLANATION              = "explanation";
    public static final String ELEMENT_WEB                      = "web_element";
    public static final String ELEMENT_WEB_ACTION               = "show_web_action";
    public static final String ELEMENT_URL                      = "url";
    public static final String ELEMENT_MENU                     = "menu_element";
    public static final String ELEMENT_MENU_ITEM                = "menu_item";
    public static final String FONT_ELEMENT                     = "font";
    public static final String ELEMENT_NEW_RESOURCE_ACTION      = "new_resource_action";
    public static final String ELEMENT_SINGULAR                 = "singular";
    public static final String ELEMENT_PLURAL                   = "plural";
    public static final String ELEMENT_PRODUCTUPDATES           = "product_update";
    public static final String ELEMENT_FREEPRODUCTUPDATES       = "free_product_update";
    public static final String ELEMENT_LAUNCH                   = "launch";
    public static final String ELEMENT_OS                       = "os";
    public static final String ELEMENT_PATH                     = "path";
    public static final String ELEMENT_ARGS                     = "args";
    public static final String ELEMENT_DOC_ID                   = "doc_id";
    public static final String ELEMENT_MIN_DURATION             = "min_duration";
    public static final String ELEMENT_AUTO_CLOSE_DURATION      = "auto_close_duration";
    public static final String ELEMENT_CLICK_WILL_CLOSE         = "click_will_close";
    public static final String ELEMENT_UPDATE_RESOURCES_ACTION  = "update_resources_action";
    public static final String ELEMENT_HEADERIMAGE              = "header_image";
    /**
     * Shares its value with ELEMENT_IMAGE, so both constants match the same tag; the parse methods
     * use this one.
     */
    public static final String ELEMENT_DISPLAYIMAGE             = "image";
    public static final String ELEMENT_SHOW_MEDALERT_ACTION     = "show_medalert_action";
    public static final String ELEMENT_SHOW_UNIVERSE_ACTION     = "show_universe_action";
    public static final String ELEMENT_ABOUT_BELRILOR_ACTION    = "about_belrilor_action";
    public static final String ELEMENT_MEDALERTUPDATES          = "medalert_update";
    public static final String ELEMENT_MEDALERTCOUNTURL         = "medalert_count_url";
    public static final String ELEMENT_SHOW_SMARTLINK_ACTION    = "show_smartlink_action";
    public static final String ELEMENT_SHOW_PANEL_ACTION        = "show_panel_action";
    public static final String ELEMENT_SHOW_POPUP_ACTION        = "show_popup_action";
    public static final String ELEMENT_SHOW_RESOURCE_ACTION     = "show_resource_action";
    public static final String ELEMENT_CME_ACTION               = "cme_action";
    public static final String ELEMENT_ABOUT_RESOURCE_ACTION    = "about_action";
    public static final String ELEMENT_SETTINGS_ACTION          = "settings_action";
    public static final String ELEMENT_BACK_ACTION              = "back_action";
    public static final String ELEMENT_HOME_ACTION              = "home_action";
    public static final String ELEMENT_MESSAGE_STR              = "message";
    public static final String ELEMENT_BUTTON                   = "button";
    public static final String ELEMENT_ACTION_TOPIC             = "action_topic";
    public static final String ELEMENT_SPLASH_SEQUENCE          = "splash_sequence";
    public static final String ELEMENT_HISTORY_ACTION           = "history_action";
    public static final String ELEMENT_BOOKMARK_ACTION          = "bookmark_action";
    public static final String ELEMENT_SECTION_HEADER_ELEMENT   = "section_header_element";
    public static final String ELEMENT_INDEX_ACTION             = "index_action";
    public static final String ELEMENT_TEXT_TYPE                = "text_type";
    public static final String ELEMENT_CHOICE_TYPE              = "choice_type";
    public static final String ELEMENT_RESULT_LIMIT             = "result_limit";
    public static final String ELEMENT_LIMIT                    = "limit";
    public static final String ELEMENT_SMART_SEARCH_ACTION      = "smart_search_action";
    public static final String ELEMENT_REPLACE                  = "replace";
    public static final String ELEMENT_INLINE                   = "inline_list";
    public static final String ELEMENT_POPUP                    = "popup_list";
    public static final String ELEMENT_NAVIGATION_DEFINITION    = "navigation_definition";
    public static final String ELEMENT_NAVIGATION_ITEM          = "navigation_item";
    public static final String ELEMENT_GROUP_ID                 = "group_id";
    public static final String ELEMENT_SPECIALSEARCH_FIELD      = "searchfield_element";
    public static final String ELEMENT_SPECIALSEARCH_BUTTON     = "specialsearch_button";
    public static final String ELEMENT_SPECIALSEARCH            = "specialsearch_element";
    public static final String ELEMENT_FIND_TYPE                =  "find_type";
    public static final String ELEMENT_RESET_TYPE               = "reset_type";
    public static final String ELEMENT_CLOSE                    = "close";
    public static final String ELEMENT_INDEX_POS                = "index_pos";
    public static final String ELEMENT_SEARCH_TERM              = "search_term";
    public static final String ELEMENT_PERSONALITY              = "personality";
    public static final String PERSONALITY_TYPE                 = "personality_type";
    public static final String HOMETEXT                         = "hometext";
    public static final String ELEMENT_IS_DEFAULT               = "is_default";
    public static final String ELEMENT_FREQUENCY                = "frequency";
    public static final String ELEMENT_DISPLAY_POLICY           = "display_policy";
    public static final String ELEMENT_USE_TITLE_INFO           = "use_title_info";
    public static final String ELEMENT_MISSING                  = "missing";
    public static final String ELEMENT_INDEX_NAME               = "index_name";
    public static final String ELEMENT_TRANSIENT                = "transient";
    public static final String INDIVIDUAL_UNINSTALL_ELEMENT     = "individual_uninstall";
    public static final String ELEMENT_IMAGE                    = "image";
    public static final String ELEMENT_IDENTIFIER               = "identifier";
    public static final String ELEMENT_SKIP_ON_HOME             = "skip_on_home";
    public static final String ELEMENT_COLOR_SCHEME             = "color_scheme";
    public static final String ELEMENT_ICON_SELECTED            = "icon_selected";
    public static final String ELEMENT_LABEL                    = "label";
    public static final String ELEMENT_SEEALSO_ACTION           = "seealso_action";
    public static final String ELEMENT_SHORT_NAME               = "short_name";
    public static final String ELEMENT_UPDATES                  = "updates";
    
    /**
     * Document id stamped onto most elements and onto panel, popup and uninstall actions, so
     * everything parsed here is tied to one document.
     */
    private String documentId;
    /**
     * Topic URL handed only to the panel and popup factory calls; parseMessageElement and
     * parseShowPanelAction declare a local topicUrl that hides this field inside those methods.
     */
    private String topicUrl;
    /**
     * Factory through which every element, action and helper object is created; the parser itself
     * instantiates none of these types directly.
     */
    private ElementFactory elementFactory;
    
    /**
     * Stores the document id, topic URL and factory that every later parse call reuses; nothing is
     * parsed here.
     */
    public ElementParser(String docId, String topicUrl, ElementFactory elementFactory) {
        this.documentId = docId;
        this.topicUrl = topicUrl;
        this.elementFactory = elementFactory;
    }
    
    /**
     * Parses a whole panel document and returns a PanelElement, or null when the root tag is not
     * panel_element. The bytes must hold a single XML document whose root is the panel itself.
     */
    public PanelElement parsePanelElement(byte[] text) throws IOException {
        PanelElement element = null;
        // Wraps the byte array so it can be read through an InputStreamReader with a fixed
        // charset.
        ByteArrayInputStream is = new ByteArrayInputStream(text);
        // A fresh XMLElement with an empty entity table acts as the root; parseFromReader fills it
        // in place from the reader.
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so no input byte is
        // rejected or merged while decoding; convertToUTF later turns those chars into the text
        // stored on elements.
        rootElement.parseFromReader(new InputStreamReader(is, "ISO-8859-1"));
        // A root with any other name leaves element null, which callers must expect instead of an
        // exception.
        if (ELEMENT_PANEL.equalsIgnoreCase(rootElement.getName()))
            element = parsePanelElement(rootElement);
        return element;
    }
    
    /**
     * Same steps as parsePanelElement(byte[]), but the root must be popup_element and the result
     * is a PopupElement, or null for any other root.
     */
    public PopupElement parsePopupElement(byte[] text) throws IOException {
        PopupElement element = null;
        ByteArrayInputStream is = new ByteArrayInputStream(text);
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "ISO-8859-1"));
        if (ELEMENT_POPUP_PANEL.equalsIgnoreCase(rootElement.getName()))
            element = parsePopupElement(rootElement);
        return element;
    }
    
    /**
     * Returns the splash screens of a splash_sequence inside an xml_topic root. It returns null
     * when the root is not xml_topic or no splash_sequence child exists, and an empty Vector when
     * the sequence holds no splash_element.
     */
    public Vector parseSplashSequenceElement(byte[] text) throws IOException {
        Vector splashElements = null;
        ByteArrayInputStream is = new ByteArrayInputStream(text);
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "ISO-8859-1"));
        if (ELEMENT_XML_TOPIC.equalsIgnoreCase(rootElement.getName())) {
            Enumeration children = rootElement.enumerateChildren();
            // Scans every direct child; when two splash_sequence tags are present, the second
            // replaces the result of the first.
            while (children.hasMoreElements()) {
                XMLElement childElement = (XMLElement)children.nextElement();
                String childName = childElement.getName();
                if (ELEMENT_SPLASH_SEQUENCE.equalsIgnoreCase(childName)) {
                    splashElements = parseSplashSequenceElement(childElement);
                }
            }
        }
        return splashElements;
    }
    
    /**
     * Builds one SplashElement per splash_element child, keeping document order; any other
     * children are skipped.
     */
    private Vector parseSplashSequenceElement(XMLElement inData) {
        Vector splashItemsVector = new Vector();
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childName)) {
                splashItemsVector.addElement(parseSplashElement(childElement));
            }
        }
        return splashItemsVector;
    }
    
    /**
     * Finds a specialsearch_element among the root's direct children and parses it. Unlike the
     * other entry points, it does not check the root tag name, so any root works.
     */
    public SpecialSearchElement parseSpecialSearchElement(byte[] text) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(text);
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "ISO-8859-1"));
        XMLElement searchElement = null;
        Enumeration children = rootElement.enumerateChildren();
        // The loop keeps looking after a match, so the last specialsearch_element child is the one
        // parsed.
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_SPECIALSEARCH.equalsIgnoreCase(childElement.getName())) {
                searchElement = childElement;
            }
        }
        
        // Returns null when no such child exists, so parseSpecialSearchElement(XMLElement) is
        // never handed null.
        if (searchElement == null)
            return null;
        return parseSpecialSearchElement(searchElement);
    }
    
    /**
     * Reads an xml_topic root and returns the action from its action_topic child, or null when the
     * root has another name or no action_topic is present.
     */
    public ElementAction parseXmlTopic(byte[] text) throws IOException {
        ElementAction action = null;
        ByteArrayInputStream is = new ByteArrayInputStream(text);
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "ISO-8859-1"));
        if (ELEMENT_XML_TOPIC.equalsIgnoreCase(rootElement.getName()))
            action = parseXmlTopic(rootElement);
        return action;
    }
    
    /**
     * Returns the navigation items of a navigation_definition inside an xml_topic root. Null means
     * the root or the definition tag was absent, while an empty array means the definition had no
     * navigation_item children.
     */
    public NavigationItem[] parseNavigationItem(byte[] text) throws IOException {
        NavigationItem[] navigationItems = null;
        ByteArrayInputStream is = new ByteArrayInputStream(text);
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "ISO-8859-1"));
        if (ELEMENT_XML_TOPIC.equalsIgnoreCase(rootElement.getName())) {
            Enumeration children = rootElement.enumerateChildren();
            while (children.hasMoreElements()) {
                XMLElement childElement = (XMLElement)children.nextElement();
                String childName = childElement.getName();
                // With several navigation_definition tags only the last one's items are returned.
                if (ELEMENT_NAVIGATION_DEFINITION.equalsIgnoreCase(childName))
                    navigationItems = parseNavigationItem(childElement);
            }
        }
        return navigationItems;
    }
    
    /**
     * Collects every recognised child of a panel_element first and only then creates the panel
     * through the factory, because createPanelElement needs the splash and image values up front.
     * Tabs and flat item lists are exclusive in the result: see the branch after the factory call.
     */
    private PanelElement parsePanelElement(XMLElement inData) {
        SplashElement spalshElement = null;
        String imageTopicUrl = null;
        MenuItemElement[] menuElements = null;
        Vector tabElements = new Vector();
        Vector itemElements = new Vector();
        MessageElement msgElement = null;
        WebElement webElement = null;
        PersonalityElement personality = null;
        
        SpecialSearchElement specialSearchElement = null;
        boolean isTransient = false;
        boolean isSkipOnHome = false;
        ColorScheme colorScheme = null;
        
        // Children are visited in document order, which is also the order in which tabs and items
        // are added to the panel.
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childName)) {
                // A later splash_element replaces an earlier one; only one splash can reach the
                // factory.
                spalshElement = parseSplashElement(childElement);
            } else if (ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childName)) {
                // The panel image comes from the image tag's text, passed through convertToUTF.
                imageTopicUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_TAB.equalsIgnoreCase(childName)) {
                tabElements.addElement(parseTabElement(childElement));
            } else if (ELEMENT_DISPLAY.equalsIgnoreCase(childName)) {
                // Display, section-header, title, group and application children all go into the
                // one itemElements list, so their mixed document order is kept on the panel.
                itemElements.addElement(parseDisplayElement(childElement));
            } else if (ELEMENT_SECTION_HEADER_ELEMENT.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseSectionHeaderElement(childElement));
            } else if (ELEMENT_TITLE.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseTitleElement(childElement));
            } else if (ELEMENT_GROUP.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseGroupElement(childElement));
            } else if (ELEMENT_APPLICATION.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseApplicationElement(childElement));
            } else if (ELEMENT_MESSAGE.equalsIgnoreCase(childName)) {
                msgElement = parseMessageElement(childElement);
            } else if (ELEMENT_WEB.equalsIgnoreCase(childName)) {
                webElement = parseWebElement(childElement);
            } else if (ELEMENT_MENU.equalsIgnoreCase(childName)) {
                menuElements = parseMenuElement(childElement);
            } else if (ELEMENT_PERSONALITY.equalsIgnoreCase(childName)) {
                personality = parsePersonalityElement(childElement);
                
            } else if (ELEMENT_TRANSIENT.equalsIgnoreCase(childName)) {
                isTransient = true;
            }
            else if (ELEMENT_COLOR_SCHEME.equalsIgnoreCase(childName)) {
                // Colour scheme parsing is left to ColorScheme.parseColorScheme, which receives
                // the raw child element.
                colorScheme = ColorScheme.parseColorScheme(childElement);
            }
            else if (ELEMENT_SKIP_ON_HOME.equalsIgnoreCase(childName)) {
                isSkipOnHome = true;
            }
            
            
        }
        
        // Created after the loop, so the factory always sees the final splash and image values
        // even if they appeared after items in the XML.
        PanelElement element = elementFactory.createPanelElement(documentId, topicUrl, spalshElement, imageTopicUrl);
        
        
        // An empty or absent menu leaves the panel's menu setter uncalled, so the factory's
        // default stays in place.
        if ((menuElements != null) && (menuElements.length > 0)) {
            element.setMenuItemElements(menuElements);
        }
        // The personality is applied only when a personality tag was present.
        if ( personality != null ) {
            element.setPersonalityElement(personality);
        }
        int totalTab = tabElements.size();
        // When at least one tab_element exists, the panel is built from tabs only: collected items
        // and the web element are not applied. For example, a panel with one tab_element and three
        // display_element children ends up with just the tab.
        if (totalTab > 0) {
            // A single try around the whole loop means an exception from addTabElement stops the
            // remaining tabs from being added; the failure is only printed, and the partly filled
            // panel is still returned.
            try {
                for (int i=0; i<totalTab; i++) {
                    element.addTabElement((TabElement)tabElements.elementAt(i));
                }
            } catch (Exception e) {
                System.out.println("ElementParser.parsePanelElement documentId:" + documentId +" topicUrl: " + topicUrl + " : " + e);
            }
            
        } else {
            int n = itemElements.size();
            
            // Here the try sits inside the loop, so an item that addItemElement rejects is skipped
            // and printed while the following items are still added.
            for (int i = 0; i < n; i++) {
                try {
                    element.addItemElement((ItemElement)itemElements.elementAt(i));
                } catch (Exception e) {
                    System.out.println("ElementParser.parsePanelElement: " + e);
                }
            }
            // The web element is only set in the no-tab branch, so a web_element on a tabbed panel
            // is parsed but not used.
            element.setWebElement(webElement);
        }
        
        // add message element to panel
        element.setMessageElement(msgElement);
        
        // add search fields and search buttons to panel
        element.setSpecialSearchElement(specialSearchElement);
        
        // Flags and the colour scheme are applied in both branches; an absent tag means false for
        // the flags and null for the scheme.
        element.setTransient(isTransient);
        element.setSkipOnHome(isSkipOnHome);
        element.setColorScheme(colorScheme);
        return element;
    }
    
    /**
     * Builds a popup from a popup_element. Unlike a panel it has no tabs and reads name, icon and
     * display_policy, and it always sets its web element. Item children keep their document order
     * just as in parsePanelElement.
     */
    private PopupElement parsePopupElement(XMLElement inData) {
        SplashElement spalshElement = null;
        String name = null;
        String iconTopicUrl = null;
        MenuItemElement[] menuElements = null;
        Vector itemElements = new Vector();
        MessageElement msgElement = null;
        WebElement webElement = null;
        
        SpecialSearchElement specialSearchElement = null;
        DisplayPolicy displayPolicy = null;
        ColorScheme colorScheme = null;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childName)) {
                spalshElement = parseSplashElement(childElement);
            } else if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                // Name and icon are passed to createPopupElement directly rather than through
                // setters, so they must be gathered before the factory call.
                name = convertToUTF(childElement.getContent());
            } else if (ELEMENT_ICON.equalsIgnoreCase(childName)) {
                iconTopicUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_DISPLAY.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseDisplayElement(childElement));
            } else if(ELEMENT_SECTION_HEADER_ELEMENT.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseSectionHeaderElement(childElement));
            } else if (ELEMENT_TITLE.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseTitleElement(childElement));
            } else if (ELEMENT_GROUP.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseGroupElement(childElement));
            } else if (ELEMENT_APPLICATION.equalsIgnoreCase(childName)) {
                itemElements.addElement(parseApplicationElement(childElement));
            } else if (ELEMENT_MESSAGE.equalsIgnoreCase(childName)) {
                msgElement = parseMessageElement(childElement);
            } else if (ELEMENT_WEB.equalsIgnoreCase(childName)) {
                webElement = parseWebElement(childElement);
            } else if (ELEMENT_MENU.equalsIgnoreCase(childName)) {
                menuElements = parseMenuElement(childElement);
            } else if (ELEMENT_DISPLAY_POLICY.equalsIgnoreCase(childName)) {
                // A later display_policy replaces an earlier one.
                displayPolicy = parseDisplayPolicyElement(childElement);
            } else if ( ELEMENT_COLOR_SCHEME.equalsIgnoreCase(childName) ) {
                colorScheme = ColorScheme.parseColorScheme(childElement);
            }
        }
        
        // Created only after the loop so that splash, name and icon are final.
        PopupElement element = elementFactory.createPopupElement(documentId, topicUrl, spalshElement, name, iconTopicUrl);
        
        if ((menuElements != null) && (menuElements.length > 0)) {
            element.setMenuItemElements(menuElements);
        }
        
        int n = itemElements.size();
        
        // Each item gets its own try, so one rejected item is printed and skipped while the rest
        // are still added.
        for (int i = 0; i < n; i++) {
            try {
                element.addItemElement((ItemElement)itemElements.elementAt(i));
            } catch (Exception e) {
                System.out.println("ElementParser.parsePopupElement: " + e);
            }
        }
        
        // add message element to panel
        element.setMessageElement(msgElement);
        element.setWebElement(webElement);
        
        // add search fields and search buttons to panel
        element.setSpecialSearchElement(specialSearchElement);
        // Display policy and colour scheme may both be null when their tags were absent.
        element.setDisplayPolicy(displayPolicy);
        element.setColorScheme(colorScheme);
        
        return element;
    }
    
    /**
     * Reads a display_policy into a frequency string and one action. Each recognised action tag
     * overwrites the previous one, so the last action tag in document order wins; frequency stays
     * null without a frequency tag.
     */
    private DisplayPolicy parseDisplayPolicyElement(XMLElement inData) {
        String frequency = null;
        ElementAction action = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_FREQUENCY.equalsIgnoreCase(childName)) {
                frequency = convertToUTF(childElement.getContent());
            } else if (ELEMENT_SHOW_PANEL_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPanelAction(childElement);
            } else if (ELEMENT_SHOW_POPUP_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPopupAction(childElement);
            } else if (ELEMENT_SHOW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowResourceAction(childElement);
            } else if (ELEMENT_SHOW_APPLICATION_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowApplicationAction(childElement);
            } else if (ELEMENT_SMART_SEARCH_ACTION.equalsIgnoreCase(childName)) {
                action = parseSmartSearchAction(childElement);
            } else if (ELEMENT_HISTORY_ACTION.equalsIgnoreCase(childName)) {
                action = parseHistoryAction(childElement);
            } else if (ELEMENT_BOOKMARK_ACTION.equalsIgnoreCase(childName)) {
                action = parseBookmarkAction(childElement);
            } else if (ELEMENT_CME_ACTION.equalsIgnoreCase(childName)) {
                // CME, about, universe and med-alert actions take no data from the XML, so their
                // child content is ignored and the factory is called with no arguments.
                action = elementFactory.createCMEAction();
            } else if (ELEMENT_UPDATE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseUpdateResourcesAction(childElement);
            } else if (ELEMENT_FREE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseFreeResourcesAction(childElement);
            } else if(ELEMENT_NEW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseNewResourceAction(childElement);
            } else if(ELEMENT_ABOUT_BELRILOR_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createAboutAction();
            } else if (ELEMENT_SHOW_UNIVERSE_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createUniverseAction();
            } else if (ELEMENT_SHOW_MEDALERT_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createMedAlertAction();
            } else if (ELEMENT_UNINSTALL_ACTION.equalsIgnoreCase(childName)) {
                action = parseUninstallAction(childElement);
            } else if (ELEMENT_PLAY_MEDIA_ACTION.equalsIgnoreCase(childName)) {
                action = parseMediaAction(childElement);
            } else if(ELEMENT_WEB_ACTION.equalsIgnoreCase(childName)) {
                action = parseWebAction(childElement);
            }
            
        }
        // Without any recognised action tag a generic action is used, so the policy never carries
        // a null action.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        return elementFactory.createDisplayPolicyElement(frequency, action);
    }
    
    
    
    /**
     * Builds a special search block from its name, an optional result_limit and its field and
     * button children. Fields and buttons are kept in document order and handed to the factory as
     * arrays, so their order is the order shown.
     */
    private SpecialSearchElement parseSpecialSearchElement(XMLElement inData) {
        String name = null;
        // -1 marks "no limit given"; only values above -1 reach setResultMaxLimit.
        int resultLimit = -1;
        String limitMessage = null;
        Vector searchFieldElementsVector = new Vector();
        Vector specialSearchButtonsVector = new Vector();
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name = convertToUTF(childElement.getContent());
            }
            else if(ELEMENT_RESULT_LIMIT.equalsIgnoreCase(childElement.getName())) {
                // The result_limit tag is itself a container: its limit child holds the number and
                // its message child holds the text to show when the limit applies.
                for(Enumeration grandChildren = childElement.enumerateChildren(); grandChildren.hasMoreElements(); ) {
                    XMLElement grandChildElement = (XMLElement) grandChildren.nextElement();
                    if(ELEMENT_LIMIT.equalsIgnoreCase(grandChildElement.getName())) {
                        String limit = grandChildElement.getContent();
                        // The blank check uses trimmed text, but parseInt receives the untrimmed
                        // content. So "25" gives 25, while " 25 " and "abc" both throw inside the
                        // try and leave resultLimit at -1.
                        if(limit.trim().length() > 0) {
                            try {
                                resultLimit =Integer.parseInt(grandChildElement.getContent());
                            }catch(Exception e) {
                                
                            }
                        }
                    }
                    else if(ELEMENT_MESSAGE_STR.equalsIgnoreCase(grandChildElement.getName())) {
                        // A later message child replaces an earlier one; this text is stored as
                        // read and does not go through convertToUTF.
                        limitMessage = grandChildElement.getContent();
                    }
                }
            }
            else if (ELEMENT_SPECIALSEARCH_FIELD.equalsIgnoreCase(childElement.getName()))
            {
                searchFieldElementsVector.addElement(parseSpecialSearchField(childElement));
            }
            else if (ELEMENT_SPECIALSEARCH_BUTTON.equalsIgnoreCase(childElement.getName()))
            {
                specialSearchButtonsVector.addElement(parseSpecialSearchButton(childElement));
            }
        }
        // Vectors are turned into typed arrays because the factory takes arrays; an absent tag
        // yields a zero-length array, not null.
        SpecialSearchField[] searchFieldElements = new SpecialSearchField[searchFieldElementsVector.size()];
        searchFieldElementsVector.copyInto(searchFieldElements);
        searchFieldElementsVector.removeAllElements();
        
        SpecialSearchButton[] specialSearchButtons = new SpecialSearchButton[specialSearchButtonsVector.size()];
        specialSearchButtonsVector.copyInto(specialSearchButtons);
        specialSearchButtonsVector.removeAllElements();
        
        SpecialSearchElement element = elementFactory.createSpecialSearchElement(name, searchFieldElements, specialSearchButtons);
        // Zero is a valid limit and is applied; only the -1 default is skipped.
        if(resultLimit > -1) {
            element.setResultMaxLimit(resultLimit);
        }
        // The message setter is skipped when no message child existed, leaving the element's own
        // default.
        if(limitMessage!= null) {
            element.setResultMaxMessage(limitMessage);
        }
        return element;
    }
    
    /**
     * Reads one search button. Its type starts as close, and each find_type, reset_type or close
     * tag overwrites it, so with find_type followed by reset_type the button ends up with type 2.
     */
    private SpecialSearchButton parseSpecialSearchButton(XMLElement inData) {
        String name = null;
        String label = null;
        // button types: 1 = find, 2 = reset, 3 = close
        int type = 3;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name = convertToUTF(childElement.getContent());
            }
            else if (ELEMENT_LABEL.equalsIgnoreCase(childElement.getName())) {
                label = convertToUTF(childElement.getContent());
            }
            else if (ELEMENT_FIND_TYPE.equalsIgnoreCase(childElement.getName())) {
                type = 1;
            }
            else if (ELEMENT_RESET_TYPE.equalsIgnoreCase(childElement.getName())) {
                type = 2;
            }
            else if (ELEMENT_CLOSE.equalsIgnoreCase(childElement.getName())) {
                type = 3;
            }
        }
        // Passes the parser's document id along with the button's own name, label and type.
        return elementFactory.createSpecailSearchButton(name, this.documentId, label, type);
    }
    /**
     * Reads one search field. Its type starts as text and each choice_type or text_type tag
     * overwrites it, so the last one in document order decides.
     */
    private SpecialSearchField parseSpecialSearchField(XMLElement inData) {
        String name = null;
        // field types: 1 = text, 2 = choice
        int type = 1;
        String index_name = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name = convertToUTF(childElement.getContent());
            }
            else if (ELEMENT_CHOICE_TYPE.equalsIgnoreCase(childElement.getName())) {
                type = 2;
            }
            else if (ELEMENT_TEXT_TYPE.equalsIgnoreCase(childElement.getName())) {
                type = 1;
            }
            else if (ELEMENT_INDEX_NAME.equalsIgnoreCase(childElement.getName())) {
                index_name = convertToUTF(childElement.getContent());
            }
        }
        // Resolves the index through the TitleManager singleton using this parser's document id;
        // index_name stays null when the field has no index_name child.
        return elementFactory.createSpecialSearchField(name, type, TitleManager.getInstance().getTitle(documentId).getIndex(index_name));
    }
    
    /**
     * Reads a personality: its type, home text and any number of doc_id entries, kept in document
     * order. The type starts as open.
     */
    private PersonalityElement parsePersonalityElement(XMLElement inData) {
        String type = PersonalityElement.TYPE_OPEN;
        String homeText = null;
        Vector docIds = new Vector();
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if (PERSONALITY_TYPE.equalsIgnoreCase(childElement.getName())) {
                String strType = convertToUTF(childElement.getContent());
                // Only text equal to TYPE_CLOSED, ignoring case, selects closed; any other text,
                // including an empty tag, resets the type to open.
                if ( strType.equalsIgnoreCase(PersonalityElement.TYPE_CLOSED)) {
                    type = PersonalityElement.TYPE_CLOSED;
                } else {
                    type = PersonalityElement.TYPE_OPEN;
                }
            }
            else if (HOMETEXT.equalsIgnoreCase(childElement.getName())) {
                homeText = convertToUTF(childElement.getContent());
            }
            else if (ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                docIds.addElement(convertToUTF(childElement.getContent()));
            }
        }
        
        // doc_id values are copied into an array in document order; with none the array is empty.
        String[] documentIds = new String[docIds.size()];
        docIds.copyInto(documentIds);
        return elementFactory.createPersonalityElement(type, homeText, documentIds);
    }
    
    /**
     * Reads a splash screen's image, durations, click behaviour, frequency and identifier, then
     * builds it through the factory. Splash parsing is shared by panels, popups and several
     * actions that show a splash while they run.
     */
    private SplashElement parseSplashElement(XMLElement inData) {
        String imageUrl = null;
        // Defaults used when a tag is missing or empty: min duration 0, auto-close -1 and
        // clickWillClose false.
        int minDuration = 0;
        int autoCloseDuration = -1;
        boolean clickWillClose = false;
        
        String frequency = null;
        // The identifier starts as an empty string rather than null, so setIdentifier is always
        // passed a string.
        String identifier = "";
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childElement.getName())) {
                imageUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_MIN_DURATION.equalsIgnoreCase(childElement.getName())) {
                String strMinDuration = convertToUTF(childElement.getContent());
                // Empty text keeps the default, but non-numeric text such as "3s" makes parseInt
                // throw NumberFormatException. That exception is unchecked and escapes through
                // every caller up to the public entry point.
                if (strMinDuration.length() > 0)
                    minDuration = Integer.parseInt(strMinDuration);
            } else if (ELEMENT_AUTO_CLOSE_DURATION.equalsIgnoreCase(childElement.getName())) {
                String strAutoCloseDuration = convertToUTF(childElement.getContent());
                // Same rule as min_duration: an empty tag keeps -1, and text that is not a number
                // throws.
                if (strAutoCloseDuration.length() > 0)
                    autoCloseDuration = Integer.parseInt(strAutoCloseDuration);
            } else if (ELEMENT_CLICK_WILL_CLOSE.equalsIgnoreCase(childElement.getName())) {
                // Presence alone enables close-on-click; the tag's text is ignored.
                clickWillClose = true;
            } else if(ELEMENT_FREQUENCY.equalsIgnoreCase(childElement.getName())) {
                frequency = convertToUTF(childElement.getContent());
            } else if(ELEMENT_IDENTIFIER.equalsIgnoreCase(childElement.getName())) {
                identifier = convertToUTF(childElement.getContent());
            }
        }
        // The identifier is applied after creation because the factory method does not take it.
        SplashElement splashElement = elementFactory.createSplashElement(documentId, imageUrl, minDuration, autoCloseDuration, clickWillClose, frequency);
        splashElement.setIdentifier(identifier);
        return splashElement;
    }
    
    /**
     * Builds one tab with its name, images, items, message, web element, menu, font and update
     * counter. Items keep their document order, and the tab is created through the factory before
     * its contents are attached.
     */
    private TabElement parseTabElement(XMLElement inData) {
        String name = null;
        String iconSelectedTopicUrl = null;
        String iconTopicUrl = null;
        String headerImageUrl = null;
        MenuItemElement[] menuElements = null;
        Vector itemElements = new Vector();
        
        MessageElement msgElement = null;
        WebElement webElement = null;
        
        SpecialSearchElement specialSearchElement = null;
        FontElement font = null;
        Updates update = null;
        
        // Unknown child tags are skipped; repeated single-valued tags keep the last value.
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childNodeName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childNodeName)) {
                name = convertToUTF(childElement.getContent());
            } else if (ELEMENT_HEADERIMAGE.equalsIgnoreCase(childNodeName)) {
                headerImageUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_ICON.equalsIgnoreCase(childNodeName)) {
                iconTopicUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_ICON_SELECTED.equalsIgnoreCase(childNodeName)) {
                iconSelectedTopicUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_DISPLAY.equalsIgnoreCase(childNodeName)) {
                itemElements.addElement(parseDisplayElement(childElement));
            } else if (ELEMENT_TITLE.equalsIgnoreCase(childNodeName)) {
                itemElements.addElement(parseTitleElement(childElement));
            } else if (ELEMENT_GROUP.equalsIgnoreCase(childNodeName)) {
                itemElements.addElement(parseGroupElement(childElement));
            } else if (ELEMENT_APPLICATION.equalsIgnoreCase(childNodeName)) {
                itemElements.addElement(parseApplicationElement(childElement));
            } else if (ELEMENT_MESSAGE.equalsIgnoreCase(childNodeName)) {
                msgElement = parseMessageElement(childElement);
                // Marks the message as belonging to a tab, something panel and popup parsing do
                // not do.
                msgElement.setInsideTabElement(true);
            } else if (ELEMENT_WEB.equalsIgnoreCase(childNodeName)) {
                webElement = parseWebElement(childElement);
            } else if (ELEMENT_MENU.equalsIgnoreCase(childNodeName)) {
                menuElements = parseMenuElement(childElement);
            } else if(FONT_ELEMENT.equalsIgnoreCase(childNodeName)) {
                font = parseFontElement(childElement);
            } else if(ELEMENT_UPDATES.equalsIgnoreCase(childNodeName)) {
                update = parseUpdates(childElement);
            }
            else if ( ELEMENT_SECTION_HEADER_ELEMENT.equalsIgnoreCase(childNodeName )) {
                itemElements.addElement(parseSectionHeaderElement(childElement));
            }
        }
        
        // Name, header image and icon are constructor arguments; everything else is attached
        // afterwards.
        TabElement element = elementFactory.createTabElement(name, documentId, headerImageUrl, iconTopicUrl);
        
        if ((menuElements != null) && (menuElements.length > 0)) {
            element.setMenuItemElements(menuElements);
        }
        
        int n = itemElements.size();
        
        // Each item gets its own try, so a rejected item is printed and skipped without dropping
        // the rest of the tab.
        for (int i = 0; i < n; i++) {
            try {
                element.addItemElement((ItemElement)itemElements.elementAt(i));
            } catch (Exception e) {
                System.out.println("ElementParser.parseTabElement: " + e);
            }
        }
        
        // A selected icon that is absent or only whitespace leaves the tab's default selected icon
        // in place.
        if (iconSelectedTopicUrl != null && iconSelectedTopicUrl.trim().length() > 0) {
            element.setSelectedIconTopicUrl(iconSelectedTopicUrl);
        }
        
        
        // add message element to tab
        element.setMessageElement(msgElement);
        element.setWebElement(webElement);
        
        // add search fields and search buttons to tab
        element.setSpecialSearchElement(specialSearchElement);
        
        // Font and updates may be null when their tags were absent; parseUpdates also returns null
        // when it finds no recognised update kind.
        element.setFont(font);
        element.setUpdates(update);
        
        return element;
    }
    
    /**
     * Builds a display item from its text fields, optional styling and at most one action. Any of
     * the action tags listed below may appear, and each one replaces the previous action, so the
     * last action tag in document order is used.
     */
    private DisplayElement parseDisplayElement(XMLElement inData) {
        String name = null;
        String description = null;
        String iconTopicUrl = null;
        String imageTopicUrl = null;
        ElementAction action = null;
        String explanationUrl = null;
        FontElement font = null;
        Updates update = null;
        // -1 is the colour default passed on when a colour tag is missing or getColorVal cannot
        // parse it.
        int textColor = -1;
        int bgColor = -1;
        String shortName = null;
        String identifier = null;
        // The loop sets values in any order; the element is assembled only after all children are
        // read.
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_DESCRIPTION.equalsIgnoreCase(childName)) {
                description = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childName)) {
                iconTopicUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_SHOW_PANEL_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPanelAction(childElement);
                
            } else if (ELEMENT_SHOW_POPUP_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPopupAction(childElement);
                
            } else if (ELEMENT_SHOW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowResourceAction(childElement);
            } else if (ELEMENT_SMART_SEARCH_ACTION.equalsIgnoreCase(childName)) {
                action = parseSmartSearchAction(childElement);
            }  else if (ELEMENT_HISTORY_ACTION.equalsIgnoreCase(childName)) {
                action = parseHistoryAction(childElement);
            } else if (ELEMENT_BOOKMARK_ACTION.equalsIgnoreCase(childName)) {
                action = parseBookmarkAction(childElement);
            } else if (ELEMENT_CME_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createCMEAction();
            } else if (ELEMENT_UPDATE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseUpdateResourcesAction(childElement);
            } else if (ELEMENT_FREE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseFreeResourcesAction(childElement);
            } else if(ELEMENT_NEW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseNewResourceAction(childElement);
            } else if(ELEMENT_ABOUT_BELRILOR_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createAboutAction();
            } else if ( ELEMENT_SHOW_UNIVERSE_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createUniverseAction();
            } else if ( ELEMENT_SHOW_MEDALERT_ACTION.equalsIgnoreCase(childName) ) {
                action = elementFactory.createMedAlertAction();
            } else if (ELEMENT_UNINSTALL_ACTION.equalsIgnoreCase(childName)) {
                action = parseUninstallAction(childElement);
                
            } else if (ELEMENT_EXPLANATION.equalsIgnoreCase(childName)) {
                explanationUrl = convertToUTF(childElement.getContent());
            } else if(FONT_ELEMENT.equalsIgnoreCase(childName)) {
                font = parseFontElement(childElement);
            } else if(ELEMENT_UPDATES.equalsIgnoreCase(childName)) {
                update = parseUpdates(childElement);
            } else if ( ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childName)) {
                imageTopicUrl = convertToUTF(childElement.getContent());
            } else if (ELEMENT_PLAY_MEDIA_ACTION.equalsIgnoreCase(childName)) {
                action = parseMediaAction(childElement);
            } else if( ELEMENT_TEXT_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                // getColorVal turns "#1A2B3C" into 0x1A2B3C, which is 1715004; bad text yields -1.
                textColor = getColorVal(colorVal);
            } else if( ELEMENT_BG_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                bgColor = getColorVal(colorVal);
            } else if( ELEMENT_WEB_ACTION.equalsIgnoreCase(childName)) {
                action = parseWebAction(childElement);
            } else if( ELEMENT_SHOW_APPLICATION_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowApplicationAction(childElement);
            } else if( ELEMENT_SHORT_NAME.equalsIgnoreCase(childName)) {
                shortName = convertToUTF(childElement.getContent());
            } else if( ELEMENT_IDENTIFIER.equalsIgnoreCase(childName)) {
                identifier = convertToUTF(childElement.getContent());
            }
        }
        // Without an action tag a generic action is used, so createDisplayElement never receives
        // null.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        DisplayElement element = elementFactory.createDisplayElement(name, description, documentId, iconTopicUrl, action);
        // The setters run even when the values are null or -1, so missing tags clear or default
        // those properties rather than leaving them unset.
        element.setExplanationUrl(explanationUrl);
        element.setFont(font);
        element.setUpdates(update);
        element.setImageNameURL(imageTopicUrl);
        element.setTextColor(textColor);
        element.setBackgroundColor(bgColor);
        element.setShortName(shortName);
        element.setIdentifier(identifier);
        return element;
        
    }
    
    /**
     * Builds a section header from name, image and the two colours; all other child tags are
     * ignored.
     */
    private SectionHeaderElement parseSectionHeaderElement(XMLElement inData) {
        String name = null;
        String imageNameUrl = null;
        int textColor = -1;
        int bgColor = -1;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            String childName = childElement.getName();
            if(ELEMENT_NAME.equalsIgnoreCase(childName)) {
                name = convertToUTF(childElement.getContent());
            } else if(ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childName)) {
                imageNameUrl = convertToUTF(childElement.getContent());
            } else if( ELEMENT_TEXT_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                textColor = getColorVal(colorVal);
            } else if( ELEMENT_BG_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                bgColor = getColorVal(colorVal);
            }
        }
        SectionHeaderElement sectionHeaderElement = elementFactory.createSectionHeaderElement(name, documentId, imageNameUrl, textColor, bgColor) ;
        return sectionHeaderElement;
    }
    
    /**
     * Builds a title item. doc_id tags are collected into a list, missing and message decide how
     * it shows when its resource is absent, and the remaining tags style it.
     */
    private TitleElement parseTitleElement(XMLElement inData) {
        String name = null;
        String iconTopicUrl = null;
        boolean useTitleInfo = false;
        Vector docIdVector = new Vector();
        String whenMissing = null;
        String missingMessage = null;
        MessageElement msgElement = null;
        String explanationUrl = null;
        FontElement font = null;
        String imageNameUrl = null;
        int textColor = -1;
        int bgColor = -1;
        String shortName = null;
        String identifier = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childName)) {
                iconTopicUrl = convertToUTF(childElement.getContent());
                
            } else if(ELEMENT_USE_TITLE_INFO.equalsIgnoreCase(childName)) {
                // Presence alone turns on title info; the tag text is not read.
                useTitleInfo = true;
                
            } else if (ELEMENT_DOC_ID.equalsIgnoreCase(childName)) {
                docIdVector.addElement(convertToUTF(childElement.getContent()));
                
            } else if (ELEMENT_MISSING.equalsIgnoreCase(childName)) {
                // getWhenMissing folds the text to one of three values, so "GRAY" becomes "gray"
                // and anything unrecognised becomes "hide".
                whenMissing = getWhenMissing(convertToUTF(childElement.getContent()));
                
            } else if (ELEMENT_MESSAGE_STR.equalsIgnoreCase(childName)) {
                // The plain message tag holds the text for the missing case, while message_element
                // below gives a full MessageElement.
                missingMessage = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_EXPLANATION.equalsIgnoreCase(childName)) {
                explanationUrl = convertToUTF(childElement.getContent());
            } else if(FONT_ELEMENT.equalsIgnoreCase(childName)) {
                font = parseFontElement(childElement);
            } else if(ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childName)) {
                imageNameUrl = convertToUTF(childElement.getContent());
            } else if( ELEMENT_TEXT_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                textColor = getColorVal(colorVal);
            } else if( ELEMENT_BG_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                bgColor = getColorVal(colorVal);
            } else if( ELEMENT_SHORT_NAME.equalsIgnoreCase(childName)) {
                shortName = convertToUTF(childElement.getContent());
            } else if( ELEMENT_IDENTIFIER.equalsIgnoreCase(childName)) {
                identifier = convertToUTF(childElement.getContent());
            } else if( ELEMENT_MESSAGE.equalsIgnoreCase(childName)) {
                msgElement = parseMessageElement(childElement);
            }
        }
        // doc_id values keep their document order; with none the array is empty.
        String[] documentIds = new String[docIdVector.size()];
        docIdVector.copyInto(documentIds);
        
        TitleElement element = elementFactory.createTitleElement(name, documentId, iconTopicUrl, useTitleInfo, documentIds, whenMissing, missingMessage);
        element.setExplanationUrl(explanationUrl);
        element.setFont(font);
        element.setImageNameURL(imageNameUrl);
        element.setTextColor(textColor);
        element.setBackgroundColor(bgColor);
        element.setShortName(shortName);
        element.setIdentifier(identifier);
        element.setMessageElement(msgElement);
        return element;
    }
    
    /**
     * Builds a group item: group_id values are collected in order, popup_list or inline_list picks
     * the list type, and the other tags mirror the title item. The type stays -1 when neither list
     * tag is present.
     */
    private GroupElement parseGroupElement(XMLElement inData) {
        String name = null;
        String description = null;
        String iconTopicUrl = null;
        Vector gpIdVector = new Vector();
        // list types: 1 = popup, 2 = inline
        int type = -1;
        String whenMissing = null;
        String missingMessage = null;
        String explanationUrl = null;
        FontElement font = null;
        String imageNameUrl = null;
        int textColor = -1;
        int bgColor = -1;
        String shortName = null;
        String identifier = null;
        MessageElement msgElement = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_DESCRIPTION.equalsIgnoreCase(childName)) {
                description = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childName)) {
                iconTopicUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_GROUP_ID.equalsIgnoreCase(childName)) {
                gpIdVector.addElement(convertToUTF(childElement.getContent()));
                
            } else if(ELEMENT_POPUP.equalsIgnoreCase(childName)) {
                // The last list tag wins, so popup_list followed by inline_list gives 2.
                type = 1;
                
            } else if(ELEMENT_INLINE.equalsIgnoreCase(childName)) {
                type = 2;
                
            } else if (ELEMENT_MISSING.equalsIgnoreCase(childName)) {
                // Normalised the same way as in parseTitleElement, defaulting to "hide".
                whenMissing = getWhenMissing(convertToUTF(childElement.getContent()));
                
            } else if (ELEMENT_MESSAGE_STR.equalsIgnoreCase(childName)) {
                missingMessage = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_EXPLANATION.equalsIgnoreCase(childName)) {
                explanationUrl = convertToUTF(childElement.getContent());
            } else if(FONT_ELEMENT.equalsIgnoreCase(childName)) {
                font = parseFontElement(childElement);
            } else if(ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childName)) {
                imageNameUrl = convertToUTF(childElement.getContent());
                
                
            } else if( ELEMENT_TEXT_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                textColor = getColorVal(colorVal);
            } else if( ELEMENT_BG_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                bgColor = getColorVal(colorVal);
            } else if( ELEMENT_MESSAGE.equalsIgnoreCase(childName)) {
                msgElement = parseMessageElement(childElement);
            } else if( ELEMENT_SHORT_NAME.equalsIgnoreCase(childName)) {
                shortName = convertToUTF(childElement.getContent());
            } else if( ELEMENT_IDENTIFIER.equalsIgnoreCase(childName)) {
                identifier = convertToUTF(childElement.getContent());
            }
        }
        // group_id values keep their document order; with none the array is empty.
        String[] groupIds = new String[gpIdVector.size()];
        gpIdVector.copyInto(groupIds);
        
        // Styling, message, short name and identifier are set after creation because the factory
        // takes only the core fields.
        GroupElement element = elementFactory.createGroupElement(name, description, documentId, iconTopicUrl, groupIds, type, whenMissing, missingMessage);
        element.setExplanationUrl(explanationUrl);
        element.setFont(font);
        element.setImageNameURL(imageNameUrl);
        element.setTextColor(textColor);
        element.setBackgroundColor(bgColor);
        element.setMessageElement(msgElement);
        element.setShortName(shortName);
        element.setIdentifier(identifier);
        return element;
    }
    
    /**
     * Builds an application item whose only recognised action is show_application_action. Unlike
     * display items it reads a text colour but no background colour. It is public and takes an
     * already parsed XMLElement, so other code can call it directly with a node it holds.
     */
    public ApplicationElement parseApplicationElement(XMLElement inData) {
        String name = null;
        String description = null;
        String iconTopicUrl = null;
        String whenMissing = null;
        String missingMessage = null;
        ElementAction action = null;
        MessageElement msgElement = null;
        String explanationUrl = null;
        FontElement font = null;
        String imageNameUrl = null;
        int textColor = -1;
        String shortName = null;
        String identifier = null;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                name = convertToUTF(childElement.getContent());
            } else if (ELEMENT_DESCRIPTION.equalsIgnoreCase(childName)) {
                description = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childName)) {
                iconTopicUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_SHOW_APPLICATION_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowApplicationAction(childElement);
                
            } else if (ELEMENT_MISSING.equalsIgnoreCase(childName)) {
                whenMissing = getWhenMissing(convertToUTF(childElement.getContent()));
                
            } else if (ELEMENT_MESSAGE_STR.equalsIgnoreCase(childName)) {
                // The plain message tag becomes the missing-message text passed to the factory.
                missingMessage = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_MESSAGE.equalsIgnoreCase(childName)) {
                // A message_element becomes a separate MessageElement stored through
                // setMissingMessageElement.
                msgElement = parseMessageElement(childElement);
            } else if (ELEMENT_EXPLANATION.equalsIgnoreCase(childName)) {
                explanationUrl = convertToUTF(childElement.getContent());
            } else if(FONT_ELEMENT.equalsIgnoreCase(childName)) {
                font = parseFontElement(childElement);
            } else if(ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childName)) {
                imageNameUrl = convertToUTF(childElement.getContent());
                
            } else if( ELEMENT_TEXT_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                textColor = getColorVal(colorVal);
            } else if( ELEMENT_SHORT_NAME.equalsIgnoreCase(childName)) {
                shortName = convertToUTF(childElement.getContent());
            } else if( ELEMENT_IDENTIFIER.equalsIgnoreCase(childName)) {
                identifier = convertToUTF(childElement.getContent());
            }
            
        }
        // Falls back to a generic action so the factory never receives null.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        ApplicationElement element = elementFactory.createApplicationElement(name, description, documentId, iconTopicUrl, whenMissing, missingMessage, action);
        element.setMissingMessageElement(msgElement);
        element.setExplanationUrl(explanationUrl);
        element.setFont(font);
        element.setImageNameURL(imageNameUrl);
        element.setTextColor(textColor);
        element.setShortName(shortName);
        element.setIdentifier(identifier);
        return element;
    }
    
    /**
     * Maps the missing-resource text case-insensitively to "gray", "hide" or "solid", so callers
     * compare against lower-case values only. For example "Solid" gives "solid", and "none" falls
     * through to "hide".
     */
    private String getWhenMissing(String type) {
        if(type.equalsIgnoreCase("gray"))
        {
            return "gray";
        }
        else if(type.equalsIgnoreCase("hide"))
        {
            return "hide";
        }
        else if(type.equalsIgnoreCase("solid"))
        {
            return "solid";
        }
        else
        {
            // Default to hide
            return "hide";
        }
        
    }
    
    /**
     * Builds a message block from its name, icon, target topic URL, explanation and buttons.
     * Buttons keep document order and are passed as an array, which is empty when none are given.
     */
    private MessageElement parseMessageElement(XMLElement inData) {
        String name = null;
        String iconTopicUrl = null;
        // This local topicUrl hides the field of the same name, so the message's topic_url comes
        // only from its own child tag.
        String topicUrl = null;
        Vector buttonElementVector = new Vector();
        String explanationUrl = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childElement.getName())) {
                iconTopicUrl = convertToUTF(childElement.getContent());
            } else if(ELEMENT_TOPIC_URL.equalsIgnoreCase(childElement.getName())) {
                topicUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_BUTTON.equalsIgnoreCase(childElement.getName())) {
                buttonElementVector.addElement(parseButtonElement(childElement));
                
            } else if (ELEMENT_EXPLANATION.equalsIgnoreCase(childElement.getName())) {
                explanationUrl = convertToUTF(childElement.getContent());
            }
        }
        
        // Buttons are copied into a typed array because the factory takes arrays.
        ButtonElement[] buttonElements = new ButtonElement[buttonElementVector.size()];
        buttonElementVector.copyInto(buttonElements);
        
        MessageElement element  =elementFactory.createMessageElement( name, documentId, iconTopicUrl, topicUrl, buttonElements);
        element.setExplanationUrl(explanationUrl);
        return element;
    }
    
    /**
     * Builds a button from its name, at most one action and options. As elsewhere, each action tag
     * replaces the previous one; close, scroll_to_end and is_default work by presence alone.
     */
    private ButtonElement parseButtonElement(XMLElement inData) {
        String name = null;
        ElementAction action = null;
        // Defaults when tags are absent: minDuration 0, no scrolling, no close, not default, text
        // colour -1.
        int minDuration = 0;
        boolean scrollToEnd = false;
        boolean closeAction = false;
        FontElement font = null;
        boolean isDefault = false;
        int textColor = -1;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_SHOW_PANEL_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPanelAction(childElement);
                
            } else if (ELEMENT_SHOW_POPUP_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPopupAction(childElement);
                
            } else if (ELEMENT_SHOW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowResourceAction(childElement);
                
            } else if (ELEMENT_SMART_SEARCH_ACTION.equalsIgnoreCase(childName)) {
                action = parseSmartSearchAction(childElement);
                
            } else if (ELEMENT_HISTORY_ACTION.equalsIgnoreCase(childName)) {
                action = parseHistoryAction(childElement);
                
            } else if (ELEMENT_BOOKMARK_ACTION.equalsIgnoreCase(childName)) {
                action = parseBookmarkAction(childElement);
                
            } else if (ELEMENT_CME_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createCMEAction();
            } else if (ELEMENT_UPDATE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseUpdateResourcesAction(childElement);
                
            } else if (ELEMENT_FREE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseFreeResourcesAction(childElement);
                
            } else if(ELEMENT_NEW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseNewResourceAction(childElement);
                
            } else if(ELEMENT_ABOUT_BELRILOR_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createAboutAction();
            } else if ( ELEMENT_SHOW_UNIVERSE_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createUniverseAction();
            } else if ( ELEMENT_SHOW_MEDALERT_ACTION.equalsIgnoreCase(childName) ) {
                action = elementFactory.createMedAlertAction();
                
            } else if (ELEMENT_MIN_DURATION.equalsIgnoreCase(childName)) {
                String strMinDuration = convertToUTF(childElement.getContent());
                // Empty text keeps 0, but non-numeric text throws NumberFormatException, which
                // aborts the whole parse that reached this button.
                if (strMinDuration.length() > 0)
                    minDuration = Integer.parseInt(strMinDuration);
            } else if (ELEMENT_SCROLL_TO_END.equalsIgnoreCase(childName)) {
                scrollToEnd = true;
            } else if (ELEMENT_CLOSE.equalsIgnoreCase(childName)) {
                closeAction = true;
            } else if (FONT_ELEMENT.equalsIgnoreCase(childName)) {
                font = parseFontElement(childElement);
            } else if(ELEMENT_IS_DEFAULT.equalsIgnoreCase(childName)) {
                isDefault = true;
            }else if (ELEMENT_PLAY_MEDIA_ACTION.equalsIgnoreCase(childName)) {
                action = parseMediaAction(childElement);
            } else if(ELEMENT_WEB_ACTION.equalsIgnoreCase(childName)) {
                action = parseWebAction(childElement);
            } else if (ELEMENT_UNINSTALL_ACTION.equalsIgnoreCase(childName)) {
                action = parseUninstallAction(childElement);
            } else if (ELEMENT_SHOW_APPLICATION_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowApplicationAction(childElement);
            } else if( ELEMENT_TEXT_COLOR.equalsIgnoreCase(childName)) {
                String colorVal= convertToUTF(childElement.getContent());
                textColor = getColorVal(colorVal);
            }
        }
        
        
        // A button without an action tag gets a generic action so the factory always has one.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        // Close option, font, default flag and colour are set after creation because the factory
        // takes only the core fields.
        ButtonElement buttonElement = elementFactory.createButtonElement( name, documentId, action, minDuration, scrollToEnd);
        buttonElement.setCloseOption(closeAction);
        buttonElement.setFont(font);
        buttonElement.setDefault(isDefault);
        buttonElement.setTextColor(textColor);
        return buttonElement;
    }
    
    /**
     * Builds a web block from its name, icon, url, explanation and buttons. The buttons are parsed
     * with parseButtonElement and kept in document order.
     */
    private WebElement parseWebElement(XMLElement inData) {
        String name = null;
        String iconTopicUrl = null;
        String url = null;
        Vector buttonElementVector = new Vector();
        String explanationUrl = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childElement.getName())) {
                iconTopicUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_URL.equalsIgnoreCase(childElement.getName())) {
                url = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_BUTTON.equalsIgnoreCase(childElement.getName())) {
                buttonElementVector.addElement(parseButtonElement(childElement));
                
            } else if (ELEMENT_EXPLANATION.equalsIgnoreCase(childElement.getName())) {
                explanationUrl = convertToUTF(childElement.getContent());
            }
        }
        
        // An absent button list yields an empty array, not null.
        ButtonElement[] buttonElements = new ButtonElement[buttonElementVector.size()];
        buttonElementVector.copyInto(buttonElements);
        
        WebElement element  = elementFactory.createWebElement(name, documentId, iconTopicUrl, url, buttonElements);
        element.setExplanationUrl(explanationUrl);
        return element;
    }
    
    /**
     * Reads a menu container into an array holding one entry per menu_item, in document order;
     * other child tags are skipped.
     */
    private MenuItemElement[] parseMenuElement(XMLElement inData) {
        Vector MenuItemVector = new Vector();
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_MENU_ITEM.equalsIgnoreCase(childElement.getName())) {
                MenuItemVector.addElement(parseMenuItem(childElement));
            }
        }
        // Callers treat a zero-length result as "no menu" and skip setMenuItemElements.
        MenuItemElement[] menutItemElements = new MenuItemElement[MenuItemVector.size()];
        MenuItemVector.copyInto(menutItemElements);
        
        return menutItemElements;
        
    }
    
    /**
     * Builds one menu entry from its name, icon, font and at most one action, with the last action
     * tag winning.
     */
    private MenuItemElement parseMenuItem(XMLElement inData) {
        String name = null;
        String iconTopicUrl = null;
        ElementAction action = null;
        
        FontElement font = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childElement.getName())) {
                iconTopicUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_SHOW_PANEL_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseShowPanelAction(childElement);
                
            } else if (ELEMENT_SHOW_POPUP_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseShowPopupAction(childElement);
                
            } else if (ELEMENT_SHOW_RESOURCE_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseShowResourceAction(childElement);
            } else if(ELEMENT_SMART_SEARCH_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseSmartSearchAction(childElement);
            }  else if (ELEMENT_HISTORY_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseHistoryAction(childElement);
            } else if (ELEMENT_BOOKMARK_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseBookmarkAction(childElement);
            } else if (ELEMENT_CME_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = elementFactory.createCMEAction();
            } else if(ELEMENT_UPDATE_RESOURCES_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseUpdateResourcesAction(childElement);
            } else if(ELEMENT_FREE_RESOURCES_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseFreeResourcesAction(childElement);
            } else if(ELEMENT_NEW_RESOURCE_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseNewResourceAction(childElement);
            } else if (ELEMENT_ABOUT_BELRILOR_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = elementFactory.createAboutAction();
            } else if(ELEMENT_SHOW_UNIVERSE_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = elementFactory.createUniverseAction();
            } else if(ELEMENT_SHOW_MEDALERT_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = elementFactory.createMedAlertAction();
            } else if(FONT_ELEMENT.equalsIgnoreCase(childElement.getName())) {
                font = parseFontElement(childElement);
            } else if (ELEMENT_PLAY_MEDIA_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseMediaAction(childElement);
            }  else if(ELEMENT_WEB_ACTION.equalsIgnoreCase(childElement.getName())) {
                action = parseWebAction(childElement);
            }
        }
        
        // Falls back to a generic action when the entry has no recognised action tag.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        
        MenuItemElement menu = elementFactory.createMenuItemElement(name, documentId, iconTopicUrl,action);
        menu.setFont(font);
        return menu;
        
    }
    
    /**
     * Reads one launch entry made of os, path and args strings; any that is missing stays null.
     * Several launch entries can sit in one show_application_action.
     */
    private LaunchElement parseLaunchElement(XMLElement inData) {
        String os = null;
        String path = null;
        String args = null;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_OS.equalsIgnoreCase(childElement.getName())) {
                os = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_PATH.equalsIgnoreCase(childElement.getName())) {
                path = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ARGS.equalsIgnoreCase(childElement.getName())) {
                args = convertToUTF(childElement.getContent());
                
            }
        }
        return elementFactory.createLaunchElement(os, path, args);
    }
    
    /**
     * Builds a font that only ever carries a colour. An empty colour tag is skipped, and a
     * non-empty one goes through getColorVal.
     */
    private FontElement parseFontElement(XMLElement inData) {
        int color = -1;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if(COLOR_ELEMENT.equalsIgnoreCase(childElement.getName())) {
                String colorValue = convertToUTF(childElement.getContent());
                if(colorValue.length() > 0) {
                    color = getColorVal(colorValue);
                }
            }
        }
        FontElement font = elementFactory.createFontElement();
        // A failed parse gives -1, which skips setColor so the factory's default colour stays;
        // #000000 gives 0 and is applied.
        if(color >= 0) {
            font.setColor(color);
        }
        return font;
    }
    
    /**
     * Builds an update counter whose kind depends on which update tag is present. Singular and
     * plural texts and the icon are shared by all kinds, and the result is null when no kind is
     * found.
     */
    private Updates parseUpdates(XMLElement inData) {
        Updates update = null;
        String singular = null;
        String plural = null;
        String iconUrl = null;
        String[] docIds = null;
        String medAlertUrl = null;
        boolean isProductUpdate = false;
        boolean isFreeProductUpdate = false;
        boolean isMedAlertUpdate = false;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if(ELEMENT_SINGULAR.equalsIgnoreCase(childElement.getName())) {
                singular = convertToUTF(childElement.getContent());
                
            } else if(ELEMENT_PLURAL.equalsIgnoreCase(childElement.getName())) {
                plural = convertToUTF(childElement.getContent());
                
            } else if(ELEMENT_ICON.equalsIgnoreCase(childElement.getName())) {
                iconUrl = convertToUTF(childElement.getContent());
                
            } else if(ELEMENT_PRODUCTUPDATES.equalsIgnoreCase(childElement.getName())) {
                isProductUpdate = true;
                // Product and free-product tags both write docIds, so with both present the later
                // tag's ids are the ones kept.
                docIds = parseDocIds(childElement);
                
            } else if(ELEMENT_FREEPRODUCTUPDATES.equalsIgnoreCase(childElement.getName())) {
                isFreeProductUpdate = true;
                docIds = parseDocIds(childElement);
            } else if(ELEMENT_MEDALERTUPDATES.equalsIgnoreCase(childElement.getName())) {
                isMedAlertUpdate = true;
                medAlertUrl = parseMedAlertUpdate(childElement);
            }
        }
        
        // Precedence is fixed: med-alert beats free product, which beats product. For example,
        // product_update plus medalert_update yields a med-alert counter using only the count URL.
        if(isMedAlertUpdate) {
            update = elementFactory.createMedAlertUpdates(singular, plural, iconUrl, medAlertUrl);
        }
        else {
            if(isFreeProductUpdate) {
                update  = elementFactory.createFreeProductUpdates(singular, plural, iconUrl, docIds);
            } else {
                if(isProductUpdate) {
                    update  = elementFactory.createProductUpdates(singular, plural, iconUrl, docIds);
                }
            }
        }
        return update;
    }
    
    /**
     * Collects the doc_id children of an update tag into an array in document order; the array is
     * empty when there are none.
     */
    private String[] parseDocIds(XMLElement inData) {
        Vector documentIds = new Vector();
        String[] docIds = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if(ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                String docId = convertToUTF(childElement.getContent());
                documentIds.addElement(docId);
            }
        }
        docIds = new String[documentIds.size()];
        documentIds.copyInto(docIds);
        documentIds.removeAllElements();
        return docIds;
    }
    
    /**
     * Returns the last medalert_count_url found, or null when there is none.
     */
    private String parseMedAlertUpdate(XMLElement inData) {
        String url = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_MEDALERTCOUNTURL.equalsIgnoreCase(childElement.getName())) {
                url = convertToUTF(childElement.getContent());
            }
        }
        return url;
    }
    
    
    
    /**
     * Turns a six-digit hex colour, with or without a leading #, into a packed 0xRRGGBB int. It
     * returns -1 for null or any text it cannot parse.
     */
    private int getColorVal(String colorVal) {
        if(colorVal != null) {
            if(colorVal.startsWith("#")) {
                // Drops a single leading # so both "#1A2B3C" and "1A2B3C" are read the same way.
                colorVal = colorVal.substring(1);
            }
            try {
                // Each pair of hex digits is parsed separately: "1A2B3C" gives r=26, g=43, b=60,
                // and (26<<16)|(43<<8)|60 = 1715004. Characters after the sixth are ignored.
                int r = Integer.parseInt(colorVal.substring(0,2),16);
                int g = Integer.parseInt(colorVal.substring(2,4),16);
                int b = Integer.parseInt(colorVal.substring(4,6),16);
                return ((r<<16)|(g<<8)|b);
            }catch(Exception e) {
                
            }
        }
        return -1;
    }
    
    /**
     * Collects doc_id targets and the individual_uninstall flag, then builds an uninstall action
     * carrying both this parser's document id and the listed ids.
     */
    private ElementAction parseUninstallAction(XMLElement inData) {
        Vector docIdVector = new Vector() ;
        boolean isIndividual = false;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                docIdVector.addElement(convertToUTF(childElement.getContent()));
            } else if(INDIVIDUAL_UNINSTALL_ELEMENT.equalsIgnoreCase(childElement.getName())) {
                isIndividual = true;
            }
        }
        // Target ids keep document order; with no doc_id tags the array is empty.
        String[] documentIds = new String[docIdVector.size()];
        docIdVector.copyInto(documentIds);
        docIdVector.removeAllElements();
        return elementFactory.createUninstallAction(this.documentId, documentIds, isIndividual);
    }
    
    /**
     * Builds an application launch action from an optional splash and one launch entry per launch
     * tag, kept in document order.
     */
    private ElementAction parseShowApplicationAction(XMLElement inData) {
        SplashElement splashElement = null;
        Vector launchElementVector = new Vector();
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childElement.getName())) {
                splashElement = parseSplashElement(childElement);
                
            } else if (ELEMENT_LAUNCH.equalsIgnoreCase(childElement.getName())) {
                launchElementVector.addElement(parseLaunchElement(childElement));
                
            }
        }
        // An action without launch tags still gets a zero-length array, not null.
        LaunchElement[] elements = new LaunchElement[launchElementVector.size()];
        launchElementVector.copyInto(elements);
        launchElementVector.removeAllElements();
        return elementFactory.createApplicationAction(splashElement, elements);
    }
    
    /**
     * Builds a show-panel action from its topic_url and the replace flag. replace works by
     * presence alone, so the previous panel is replaced only when that tag exists.
     */
    private ElementAction parseShowPanelAction(XMLElement inData) {
        String topicUrl = null;
        boolean replacePrevPanel = false;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_TOPIC_URL.equalsIgnoreCase(childName)) {
                topicUrl = convertToUTF(childElement.getContent());
            } else if(ELEMENT_REPLACE.equalsIgnoreCase(childName)) {
                replacePrevPanel = true;
            }
        }
        // The local topicUrl hides the field, so the action targets only the URL inside this tag,
        // which is null if the tag has no topic_url.
        return elementFactory.createPanelAction(documentId, topicUrl, replacePrevPanel);
    }
    
    /**
     * Builds a show-popup action for this document from the last topic_url child, or from null
     * when there is none.
     */
    private ElementAction parseShowPopupAction(XMLElement inData) {
        String topicUrl = null;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_TOPIC_URL.equalsIgnoreCase(childElement.getName())) {
                topicUrl = convertToUTF(childElement.getContent());
                
            }
        }
        return elementFactory.createPopupAction(this.documentId, topicUrl);
    }
    
    /**
     * Builds a show-resource action from an optional splash, target doc ids, an index position, a
     * search term and a topic URL.
     */
    private ElementAction parseShowResourceAction(XMLElement inData) {
        SplashElement splashElement = null;
        Vector docIdVector = new Vector();
        // -2 is what the factory receives when no non-empty index_pos tag is present.
        int indexPos = -2;
        String topicUrl = null;
        String searchTerm = null;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childElement.getName())) {
                splashElement = parseSplashElement(childElement);
                
            } else if (ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                docIdVector.addElement(convertToUTF(childElement.getContent()));
                
            } else if (ELEMENT_INDEX_POS.equalsIgnoreCase(childElement.getName())) {
                String strIndexPos =  convertToUTF(childElement.getContent());
                // An empty tag keeps -2, but text that is not a number throws
                // NumberFormatException and ends the whole parse.
                if (strIndexPos.length() > 0)
                    indexPos = Integer.parseInt(strIndexPos);
            } else if (ELEMENT_SEARCH_TERM.equalsIgnoreCase(childElement.getName())) {
                searchTerm = convertToUTF(childElement.getContent());
            } else if (ELEMENT_TOPIC_URL.equalsIgnoreCase(childElement.getName())) {
                topicUrl = convertToUTF(childElement.getContent());
            }
        }
        
        // doc_id values keep their document order; with none the array is empty.
        String[] documentIds = new String[docIdVector.size()];
        docIdVector.copyInto(documentIds);
        
        return elementFactory.createResourceAction(splashElement, documentIds, indexPos, topicUrl, searchTerm);
    }
    
    /**
     * Builds a smart-search action from the last search_term child, or from null when there is
     * none.
     */
    private ElementAction parseSmartSearchAction(XMLElement inData) {
        String searchTerm = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if(ELEMENT_SEARCH_TERM.equalsIgnoreCase(childElement.getName())) {
                searchTerm = convertToUTF(childElement.getContent());
                
            }
        }
        
        return elementFactory.createSmartSearchAction(searchTerm);
    }
    
    /**
     * The local documentId hides the field, so the history action gets the doc_id named in this
     * tag rather than the parser's document, or null without one.
     */
    private ElementAction parseHistoryAction(XMLElement inData) {
        String documentId = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                documentId = convertToUTF(childElement.getContent());
            }
        }
        
        return elementFactory.createHistoryAction(documentId);
    }
    
    /**
     * Uses the same shadowing as parseHistoryAction: the bookmark targets the tag's own doc_id, or
     * null when there is none.
     */
    private ElementAction parseBookmarkAction(XMLElement inData) {
        String documentId = null;
        
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                documentId = convertToUTF(childElement.getContent());
            }
        }
        
        return elementFactory.createBookmarkAction(documentId);
    }
    
    /**
     * Builds an update-resources action from an optional splash and the listed doc ids, kept in
     * document order.
     */
    private ElementAction parseUpdateResourcesAction(XMLElement inData) {
        SplashElement splashElement = null;
        Vector docIdVector = new Vector();
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childElement.getName())) {
                splashElement = parseSplashElement(childElement);
                
            } else if (ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                docIdVector.addElement(convertToUTF(childElement.getContent()));
            }
        }
        
        String[] documentIds = new String[docIdVector.size()];
        docIdVector.copyInto(documentIds);
        
        return elementFactory.createUpdateResourcesAction(splashElement, documentIds);
    }
    
    /**
     * Same shape as parseUpdateResourcesAction, but the result comes from
     * createFreeResourcesAction.
     */
    private ElementAction parseFreeResourcesAction(XMLElement inData) {
        SplashElement splashElement = null;
        Vector docIdVector = new Vector();
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if (ELEMENT_SPLASH.equalsIgnoreCase(childElement.getName())) {
                splashElement = parseSplashElement(childElement);
                
            } else if (ELEMENT_DOC_ID.equalsIgnoreCase(childElement.getName())) {
                docIdVector.addElement(convertToUTF(childElement.getContent()));
            }
        }
        
        String[] documentIds = new String[docIdVector.size()];
        docIdVector.copyInto(documentIds);
        
        return elementFactory.createFreeResourcesAction(splashElement, documentIds);
    }
    
    /**
     * Builds a new-resource action from an optional splash plus serial, user and password text;
     * any tag that is missing stays null.
     */
    private ElementAction parseNewResourceAction(XMLElement inData) {
        SplashElement splashElement = null;
        String serialNumber = null;
        String userName = null;
        String password = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_SPLASH.equalsIgnoreCase(childElement.getName())) {
                splashElement = parseSplashElement(childElement);
            } else if(ELEMENT_SERIAL.equalsIgnoreCase(childElement.getName())) {
                serialNumber = convertToUTF(childElement.getContent());
            } else if(ELEMENT_USER.equalsIgnoreCase(childElement.getName())) {
                userName = convertToUTF(childElement.getContent());
            } else if(ELEMENT_PASSWORD.equalsIgnoreCase(childElement.getName())) {
                password = convertToUTF(childElement.getContent());
            }
        }
        return elementFactory.createNewResouceAction(splashElement, serialNumber, userName, password);
    }
    
    
    /**
     * Returns the action of the last action_topic child, or null when no action_topic exists;
     * parseActionTopic itself never returns null.
     */
    private ElementAction parseXmlTopic(XMLElement inData) {
        ElementAction action = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_ACTION_TOPIC.equalsIgnoreCase(childName)) {
                action = parseActionTopic(childElement);
            }
        }
        return action;
    }
    
    /**
     * Builds one NavigationItem per navigation_item child, in document order, and returns an empty
     * array when there are none.
     */
    private NavigationItem[] parseNavigationItem(XMLElement inData) {
        Vector navigationItemsVector = new Vector();
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAVIGATION_ITEM.equalsIgnoreCase(childName))
                navigationItemsVector.addElement(getNavigationItem(childElement));
        }
        NavigationItem[] navigationItems = new NavigationItem[navigationItemsVector.size()];
        navigationItemsVector.copyInto(navigationItems);
        
        return navigationItems;
    }
    
    /**
     * Builds a play-media action from the last topic_url and url children; either may be null.
     */
    private ElementAction parseMediaAction(XMLElement inData) {
        String topicUrl = null;
        String url = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements();) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_TOPIC_URL.equalsIgnoreCase(childElement.getName())) {
                topicUrl = convertToUTF(childElement.getContent());
            }
            else if(ELEMENT_URL.equalsIgnoreCase(childElement.getName())) {
                url = convertToUTF(childElement.getContent());
            }
        }
        return elementFactory.createMediaAction(topicUrl, url);
    }
    
    /**
     * Builds a web action from the last url, name and image children; each one stays null when its
     * tag is missing.
     */
    private ElementAction parseWebAction(XMLElement inData) {
        String url = null;
        String name  = null;
        String image = null;
        String topicUrl = null;
        for(Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if(ELEMENT_TOPIC_URL.equalsIgnoreCase(childElement.getName())) {
                topicUrl = convertToUTF(childElement.getContent());
            }
            else if(ELEMENT_URL.equalsIgnoreCase(childElement.getName())) {
                url = convertToUTF(childElement.getContent());
            }
            if(ELEMENT_URL.equalsIgnoreCase(childElement.getName())) {
                url = convertToUTF(childElement.getContent());
            }
            else if(ELEMENT_NAME.equalsIgnoreCase(childElement.getName())) {
                name= convertToUTF(childElement.getContent());
            }
            else if(ELEMENT_DISPLAYIMAGE.equalsIgnoreCase(childElement.getName())) {
                image = convertToUTF(childElement.getContent());
            }
        }
        return elementFactory.createWebAction(name, image, url);
    }
    
    /**
     * Holds the same action vocabulary as parseDisplayPolicyElement. Each recognised tag replaces
     * the previous action, so the last one inside the action_topic is returned.
     */
    private ElementAction parseActionTopic(XMLElement inData) {
        ElementAction action = null;
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_SHOW_PANEL_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPanelAction(childElement);
            } else if (ELEMENT_SHOW_POPUP_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowPopupAction(childElement);
            } else if (ELEMENT_SHOW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowResourceAction(childElement);
            } else if (ELEMENT_SHOW_APPLICATION_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowApplicationAction(childElement);
            } else if (ELEMENT_SMART_SEARCH_ACTION.equalsIgnoreCase(childName)) {
                action = parseSmartSearchAction(childElement);
            } else if (ELEMENT_HISTORY_ACTION.equalsIgnoreCase(childName)) {
                action = parseHistoryAction(childElement);
            } else if (ELEMENT_BOOKMARK_ACTION.equalsIgnoreCase(childName)) {
                action = parseBookmarkAction(childElement);
            } else if (ELEMENT_CME_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createCMEAction();
            } else if (ELEMENT_UPDATE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseUpdateResourcesAction(childElement);
            } else if (ELEMENT_FREE_RESOURCES_ACTION.equalsIgnoreCase(childName)) {
                action = parseFreeResourcesAction(childElement);
            } else if (ELEMENT_NEW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseNewResourceAction(childElement);
            } else if (ELEMENT_ABOUT_BELRILOR_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createAboutAction();
            }  else if(ELEMENT_SHOW_UNIVERSE_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createUniverseAction();
            } else if(ELEMENT_SHOW_MEDALERT_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createMedAlertAction();
            } else if (ELEMENT_UNINSTALL_ACTION.equalsIgnoreCase(childName)) {
                action = parseUninstallAction(childElement);
            } else if (ELEMENT_PLAY_MEDIA_ACTION.equalsIgnoreCase(childName)) {
                action = parseMediaAction(childElement);
            }  else if(ELEMENT_WEB_ACTION.equalsIgnoreCase(childName)) {
                action = parseWebAction(childElement);
            }
        }
        
        // An action_topic with no recognised tag yields a generic action rather than null.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        
        return action;
    }
    /**
     * Builds one navigation item. Its action vocabulary differs from the item elements: it adds
     * back, home, index, smart link, see-also, about-resource and settings, and it does not
     * recognise panel or popup actions.
     */
    private NavigationItem getNavigationItem(XMLElement inData) {
        String itemName = null;
        String iconUrl = null;
        ElementAction action = null;
        
        for (Enumeration children = inData.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String childName = childElement.getName();
            if (ELEMENT_NAME.equalsIgnoreCase(childName)) {
                itemName = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_ICON.equalsIgnoreCase(childName)) {
                iconUrl = convertToUTF(childElement.getContent());
                
            } else if (ELEMENT_SHOW_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowResourceAction(childElement);
                
            } else if (ELEMENT_SHOW_APPLICATION_ACTION.equalsIgnoreCase(childName)) {
                action = parseShowApplicationAction(childElement);
                
            } else if (ELEMENT_SMART_SEARCH_ACTION.equalsIgnoreCase(childName)) {
                action = parseSmartSearchAction(childElement);
                
            } else if (ELEMENT_HISTORY_ACTION.equalsIgnoreCase(childName)) {
                action = parseHistoryAction(childElement);
                
            } else if (ELEMENT_BOOKMARK_ACTION.equalsIgnoreCase(childName)) {
                action = parseBookmarkAction(childElement);
                
            } else if (ELEMENT_BACK_ACTION.equalsIgnoreCase(childName)) {
                // These navigation actions take no data from the XML, so the tag's content is
                // ignored.
                action = elementFactory.createBackAction();
            } else if (ELEMENT_HOME_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createHomeAction();
            } else if (ELEMENT_INDEX_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createIndexAction();
            } else if (ELEMENT_SHOW_SMARTLINK_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createShowSmartLinkAction();
            } else if (ELEMENT_SEEALSO_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createSeeAlsoAction();
            } else if (ELEMENT_ABOUT_RESOURCE_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createAboutResourceAction();
            } else if (ELEMENT_SETTINGS_ACTION.equalsIgnoreCase(childName)) {
                action = elementFactory.createSettingsAction();
            }
        }
        
        // Items without a recognised action get a generic action, so the factory never receives
        // null.
        if(action == null) {
            action = elementFactory.createGenericAction();
        }
        
        return  elementFactory.createNavigationItem(itemName, iconUrl, action);
    }
    
    /**
     * Passes element text through EncodingConversions.iso8859ToUnicode and builds a new String
     * from the returned chars. Because toCharArray is called on content, the text must not be
     * null; every caller passes getContent() directly.
     */
    private String convertToUTF(String content) {
        return new String(EncodingConversions.iso8859ToUnicode(content.toCharArray()));
    }
}
