/*
 * Parses a number-manipulation XML document with SAX into a single NumberManipulationObject and,
 * once the document ends, stores it in the static
 * NumberManipulationManager.numberManipulationObject field. Each startElement call resolves the
 * element's local name into a context-specific ElementType, reading the enclosing element's type
 * from the top of a stack kept in currentElementList. It then pushes that type and copies the
 * element's attributes into the matching part of the object. endElement pops the stack, so the
 * parent is back on top for the next sibling. Because `rule`, `address_book` and `dialer` are
 * resolved by their parent, the same tag name lands in different lists depending on where it
 * appears.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fields are set only at construction and never reset, so one instance builds one object;
 * parsing a second document with the same instance would add to the object already published.
 */
public class XmlNumberManipulationHandler extends DefaultHandler {
	/**
	 * Tag passed to Log.e when reading an element's attributes throws.
	 */
	private static final String TAG = "XmlNumberManipulationHandler";
	
	/**
	 * Stack of resolved element types. Index 0 is the innermost open element, which getElementType
	 * reads as the parent of the element being opened.
	 */
	private List<ElementType>				currentElementList = new ArrayList<ElementType>();
	/**
	 * Object filled in as elements are parsed; endDocument publishes it.
	 */
	private NumberManipulationObject		numberManipulationObject = new NumberManipulationObject();

	/**
	 * Maps XML element names to constants; one name such as `rule` can stand for several
	 * ElementType values.
	 */
	public static enum ElementTag {
		//	Elements
		TAG_NUMBER_MANIPULATIONS			("number_manipulations"),
		
		TAG_CNLS							("cnls"),
		TAG_CNL								("cnl"),
		TAG_DZ								("dz"),
		
		TAG_EXCEPTIONS						("exceptions"),
		TAG_RULE							("rule"),
		
		TAG_MANIPULATION_RULES				("manipulation_rules"),
		TAG_STAGE_0							("stage_0"),
		TAG_PREPARSING						("preparsing"),
		TAG_PARSING_FAILURE					("on-parsing-failure"),
		TAG_DOMESTIC						("domestic"),
		TAG_ADDRESS_BOOK					("address_book"),
		TAG_DIALER							("dialer"),
		TAG_NON_DOMESTIC					("non_domestic"),
		TAG_INTERNATIONAL					("international"), 
		
		/**
		 * Fallback for names not listed; findValue returns it for any unknown name.
		 */
		TAG_OTHER							("");
		
		private final String value;
		
		private ElementTag(String value) {
			this.value = value;
		};
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Linear, case-sensitive exact match over all constants, in declaration order. For
		 * example, "cnl" gives TAG_CNL, while "CNL", or null, matches nothing and gives TAG_OTHER.
		 */
		public static ElementTag findValue(String value) {
			for (ElementTag v : values()) {
				if (v.getValue().equals(value)) {
					return v;
				}
			}
			return TAG_OTHER;
		}
	}	
	
	/**
	 * Maps the attribute names read in saveElement; only getValue is used there, to look up
	 * attributes by name.
	 */
	public static enum ElementValue {
		//	Attributes
		TAG_VERSION						("version"),
		TAG_SETTING_VISIBLE				("setting_visible"),
		TAG_ENABLED_BY_DEFAULT			("enabled_by_default"),
		
		TAG_COUNTRY_CODE				("country_code"),
		TAG_CNL_POSITION				("cnl_position"),
		
		TAG_PREFIX						("prefix"),
		TAG_REGEX						("regex"),
		TAG_SOURCE						("source"),
		
		TAG_PREPARE_RULE				("prepare_rule"),
		TAG_ORDER						("order"),
		TAG_SOURCE_PATTERN				("source_pattern"),
		TAG_PATTERN						("pattern"),
		TAG_SOURCE_ACTION				("source_action"),
		TAG_ACTION						("action"),
		
		TAG_PREFIXES					("prefixes"),
		TAG_NAME						("name"),
		
		TAG_OTHER						("");
		
		private final String value;
		
		private ElementValue(String value) {
			this.value = value;
		};
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Same lookup as ElementTag.findValue: exact match, otherwise TAG_OTHER.
		 */
		public static ElementValue findValue(String value) {
			for (ElementValue v : values()) {
				if (v.getValue().equals(value)) {
					return v;
				}
			}
			return TAG_OTHER;
		}
	}	
	
	
	/**
	 * An element identified by its position in the tree, so a `rule` under `exceptions` and one
	 * under a `dialer` get different constants and go to different lists.
	 */
	public static enum ElementType {
		NUMBER_MANIPULATIONS,
		
		NUMBER_MANIPULATIONS_CNLS,
		NUMBER_MANIPULATIONS_CNLS_CNL,
		NUMBER_MANIPULATIONS_CNLS_CNL_DZ,
		
		NUMBER_MANIPULATIONS_EXCEPTIONS,
		NUMBER_MANIPULATIONS_EXCEPTIONS_RULE,
		
		NUMBER_MANIPULATIONS_MANIPULATION_RULES,
		
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE,
		
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE,
		
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE,

		NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC,
			
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE,

		NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE,
		
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC,
			
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE,

		NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE,
		
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL,
			
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE,

		NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER,
		NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE,
		
		
		/**
		 * Unknown elements, and `rule`, `address_book` or `dialer` under an unexpected parent.
		 * saveElement ignores it, and a `rule` nested inside it also resolves to OTHER.
		 */
		OTHER
	}
	
	  /**
     * SAX - called when the end of the document has been reached. This is the last event fired.
     * 
     * Publishes the parsed object to the NumberManipulationManager.
     * 
     * @throws SAXException
     * 
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        
        // Runs only after the whole document has been parsed, so the manager never sees a
        // half-built object from this handler.
        NumberManipulationManager.numberManipulationObject = this.numberManipulationObject;
    }
 
    /**
     * SAX - called when an element start tag is encountered.
     * 
     * @throws SAXException
     * 
     */
    @Override
	public void startElement(String namespaceURI, String localName,
		    String qualifiedName, Attributes attributes)
		    throws SAXException {
    	
    	// Must run before the push below, because getElementType reads the current top of the
    	// stack as the parent.
    	ElementType currentTag = getElementType(localName);
    	// Pushed even when the type is OTHER, so each push is matched by the pop in endElement.
    	currentElementList.add(0, currentTag);

    	//	Save the values
    	saveElement(currentTag, attributes);
	}
    
    /**
	 * SAX - called when an element end tag is encountered.
	 * 
	 * @throws SAXException
	 * 
	 */
	@Override
	public void endElement(String namespaceURI, String localName,
	    String qualifiedName) throws SAXException {
		
		//	Remove the top from the list
		if (currentElementList.get(0) != null) {
			// Restores the parent as the top of the stack. getElementType always returns a
			// non-null type, so every start pushes an entry this removes.
			currentElementList.remove(0);
		}
	}
    
	/**
	 * Copies one element's attributes into the object based on its resolved type. Container types
	 * (cnls excepted) and OTHER have no case and are skipped. A missing attribute gives null from
	 * Attributes.getValue and is stored as null in string fields.
	 */
	private void saveElement (ElementType tag, Attributes attributes) {
    	try {
	    	// Any exception in a case is caught below, so the rest of that case is skipped; for
	    	// rules, the object is then never added to its list.
	    	switch(tag) {
		    	// If `version` is absent or not an integer, Integer.valueOf throws first, so the
		    	// two flags below keep their earlier values.
		    	case NUMBER_MANIPULATIONS :
		    		//	Version and flags
		    		numberManipulationObject.version = Integer.valueOf(attributes.getValue(ElementValue.TAG_VERSION.getValue()));
		    		// Boolean.valueOf is true only for "true" ignoring case; a missing or other
		    		// value such as "yes" gives false.
		    		numberManipulationObject.settingsVisible = Boolean.valueOf(attributes.getValue(ElementValue.TAG_SETTING_VISIBLE.getValue()));
		    		numberManipulationObject.enabledByDefault = Boolean.valueOf(attributes.getValue(ElementValue.TAG_ENABLED_BY_DEFAULT.getValue()));
		    		break;
				
		    	// Both values are kept as raw strings and are not checked here.
		    	case NUMBER_MANIPULATIONS_CNLS :
		    		//	CNLS
		    		numberManipulationObject.cnls.countryCode = attributes.getValue(ElementValue.TAG_COUNTRY_CODE.getValue());
		    		numberManipulationObject.cnls.cnlPosition = attributes.getValue(ElementValue.TAG_CNL_POSITION.getValue());
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_CNLS_CNL :
		    		//	Insert a new CNL at the front of the list
		    		NumberManipulationObject.CountryCode countryCode = new NumberManipulationObject.CountryCode();
		    		countryCode.prefix = attributes.getValue(ElementValue.TAG_PREFIX.getValue());

		    		// Inserting at index 0 keeps the most recently opened `cnl` first, so the `dz`
		    		// case can find it with get(0). The list therefore ends up in reverse document
		    		// order: cnl A then cnl B is stored as [B, A].
		    		numberManipulationObject.cnls.cnlList.add(0, countryCode);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_CNLS_CNL_DZ :
		    		//	Add a new DZ to the most recent CNL
		    		NumberManipulationObject.DomesticZone domesticZone = new NumberManipulationObject.DomesticZone();
		    		domesticZone.regex = attributes.getValue(ElementValue.TAG_REGEX.getValue());
		    		domesticZone.name = attributes.getValue(ElementValue.TAG_NAME.getValue());
		    		domesticZone.prefixes = attributes.getValue(ElementValue.TAG_PREFIXES.getValue());

		    		// A `dz` resolves the same way whatever its parent, and attaches to the last
		    		// `cnl` opened. If no `cnl` came before it, get(0) on the empty list throws
		    		// and is logged, and the zone is dropped.
		    		numberManipulationObject.cnls.cnlList.get(0).dzs.add(domesticZone);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_EXCEPTIONS_RULE :
		    		NumberManipulationObject.RegRule regRule = new NumberManipulationObject.RegRule();
		    		regRule.regex = attributes.getValue(ElementValue.TAG_REGEX.getValue());

		    		// Exception rules are appended in document order and hold only a regex.
		    		numberManipulationObject.exceptions.rules.add(regRule);
		    		break;

		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE :
		    		NumberManipulationObject.Rule stageZeroRule = new NumberManipulationObject.Rule();
		    		// `order` is parsed to an int, for example "3" gives 3. If it is missing or
		    		// not numeric, Integer.valueOf throws before add, and the rule is dropped with
		    		// a log entry.
		    		stageZeroRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		stageZeroRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		stageZeroRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		stageZeroRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		stageZeroRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

		    		// Appended in document order; the parsed order value is stored but not used
		    		// for sorting here.
		    		numberManipulationObject.manipulationRules.stageZero.rules.add(stageZeroRule);
		    		break;

		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE :
		    		NumberManipulationObject.Rule parsingRule = new NumberManipulationObject.Rule();
		    		parsingRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		parsingRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		parsingRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		parsingRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		parsingRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

					// Same field mapping as the stage 0 rule, added to the preparsing list.
					numberManipulationObject.manipulationRules.preparsing.rules.add(parsingRule);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE :
		    		NumberManipulationObject.Rule parsingFailRule = new NumberManipulationObject.Rule();
		    		parsingFailRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		parsingFailRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		parsingFailRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		parsingFailRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		parsingFailRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

					// Rules under `on-parsing-failure` go to the preparsingFailure list.
					numberManipulationObject.manipulationRules.preparsingFailure.rules.add(parsingFailRule);
		    		break;

		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE :
		    		NumberManipulationObject.Rule domesticAddressBookRule = new NumberManipulationObject.Rule();
		    		domesticAddressBookRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		domesticAddressBookRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		domesticAddressBookRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		domesticAddressBookRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		domesticAddressBookRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

		    		// Each address_book or dialer rule list is chosen from two levels of context:
		    		// the rule's parent and that parent's own parent, both resolved in
		    		// getElementType.
		    		numberManipulationObject.manipulationRules.domestic.addressBook.rules.add(domesticAddressBookRule);
		    		break;
		    	
		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE :
		    		NumberManipulationObject.Rule domesticDialerRule = new NumberManipulationObject.Rule();
		    		domesticDialerRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		domesticDialerRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		domesticDialerRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		domesticDialerRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		domesticDialerRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

		    		numberManipulationObject.manipulationRules.domestic.dialer.rules.add(domesticDialerRule);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE :
		    		NumberManipulationObject.Rule nonDomesticAddressBookRule = new NumberManipulationObject.Rule();
		    		nonDomesticAddressBookRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		nonDomesticAddressBookRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		nonDomesticAddressBookRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		nonDomesticAddressBookRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		nonDomesticAddressBookRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());
		    		
		    		numberManipulationObject.manipulationRules.nonDomestic.addressBook.rules.add(nonDomesticAddressBookRule);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE :
		    		NumberManipulationObject.Rule nonDomesticDialerRule = new NumberManipulationObject.Rule();
		    		nonDomesticDialerRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		nonDomesticDialerRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		nonDomesticDialerRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		nonDomesticDialerRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		nonDomesticDialerRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());
		    		
		    		// Non-domestic dialer rules; parsing and failure behaviour are the same as the
		    		// cases above.
		    		numberManipulationObject.manipulationRules.nonDomestic.dialer.rules.add(nonDomesticDialerRule);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE :
		    		NumberManipulationObject.Rule internationalAddressBookRule = new NumberManipulationObject.Rule();
		    		internationalAddressBookRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		internationalAddressBookRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		internationalAddressBookRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		internationalAddressBookRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		internationalAddressBookRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());
		    		
		    		numberManipulationObject.manipulationRules.international.addressBook.rules.add(internationalAddressBookRule);
		    		break;
		    		
		    	case NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE :
		    		NumberManipulationObject.Rule internationalDialerRule = new NumberManipulationObject.Rule();
		    		internationalDialerRule.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
		    		internationalDialerRule.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
		    		internationalDialerRule.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
		    		internationalDialerRule.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
		    		internationalDialerRule.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

		    		// International dialer rules, the last of the context-dependent rule lists.
		    		numberManipulationObject.manipulationRules.international.dialer.rules.add(internationalDialerRule);
		    		break;
	    	}
    	}
    	catch (Exception e) {
    		// Only this element is lost; SAX parsing goes on with the next event, so a bad
    		// attribute never stops the document.
    		Log.e(TAG, "" + e);
    	}
    }
    
    /**
     * Resolves a local name into an ElementType, using the enclosing element's type for names
     * whose meaning depends on context.
     */
    private ElementType getElementType(final String element) {
    	// Stays null for the root element, when the stack is empty.
    	ElementType lastElement = null;
    	if (currentElementList.size() > 0) {
    		lastElement = currentElementList.get(0);
    	}
    	
    	// Most names resolve without looking at the parent. For example, `preparsing` always gives
    	// the PREPARSING type, even outside `manipulation_rules`.
    	switch (ElementTag.findValue(element)) {
    		case TAG_NUMBER_MANIPULATIONS :
    			return ElementType.NUMBER_MANIPULATIONS;
    			        				
    		case TAG_CNLS :
    			return ElementType.NUMBER_MANIPULATIONS_CNLS;
    			
			// `cnl` and `dz` are not checked against their parent either; saveElement relies on
			// cnlList to link a zone to its country code.
			case TAG_CNL :
				return ElementType.NUMBER_MANIPULATIONS_CNLS_CNL;
				
			case TAG_DZ :
				return ElementType.NUMBER_MANIPULATIONS_CNLS_CNL_DZ;
				
    		case TAG_EXCEPTIONS :
    			return ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS;
    			
    		// The parent must be exactly the listed container. A `rule` directly under
    		// `manipulation_rules`, under `domestic` itself, or under an unknown element falls
    		// through to OTHER.
    		case TAG_RULE :
    			//	A rule's meaning depends on its parent element
    			if (lastElement != null) {
	    			if (lastElement == ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS) {
	    				return ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS_RULE;
	    				
	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE;
	    				
	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE;
	    				
	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE;
	    				
	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE;
	    			}
    			}
    			// Reached when no parent matched; the method then returns OTHER.
    			break;
    			    			
    		case TAG_MANIPULATION_RULES :
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES;
    			
    		case TAG_STAGE_0 :
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0;
    			
    		case TAG_PREPARSING :
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING;
    			
    		case TAG_PARSING_FAILURE :
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE;
    			
    		case TAG_DOMESTIC:
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC;
    				
    		// For example, `address_book` inside `non_domestic` gives NON_DOMESTIC_ADDRESS_BOOK,
    		// and any `rule` inside it becomes NON_DOMESTIC_ADDRESS_BOOK_RULE.
    		case TAG_ADDRESS_BOOK :
    			if (lastElement != null) {
	    			if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK;
	    				
	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK;
	    			}
    			}
    			// An `address_book` outside the three containers becomes OTHER, so its rules are
    			// ignored.
    			break;
    			
    		case TAG_DIALER :
    			if (lastElement != null) {
	    			if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER;

	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER;
	    				
	    			} else if (lastElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL) {
	    				return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER;
	    			}
    			}
    			// Same parent handling as `address_book`.
    			break;
    			
    		case TAG_NON_DOMESTIC:
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC;
    						
    		case TAG_INTERNATIONAL :
    			return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL;
    	}
    	// Reached for TAG_OTHER and for context-dependent names whose parent did not match.
    	return ElementType.OTHER;
    }
}
