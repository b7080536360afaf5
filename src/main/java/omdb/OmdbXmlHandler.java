/*
 * A SAX handler that turns an item's base XML into calls on that OmdbItem's setters. Character
 * data collects in mText, which is reset at every start and end tag, so each end tag sees only the
 * text since the last tag. Country and genre elements build comma-separated strings, handed over
 * when the enclosing countries or genres element closes. Person elements collect into a list that
 * a closing department element passes on as directors, actors or authors, chosen by its type
 * attribute.
 */
package omdb;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OmdbXmlHandler extends DefaultHandler {
  private OmdbItem mItem;
  /**
   * The type attribute of the current department element.
   */
  private String mMode = "";
  private StringBuilder mText = new StringBuilder();
  private StringBuilder mCountries = new StringBuilder();
  private StringBuilder mGenre = new StringBuilder();
  private StringBuilder mActor = new StringBuilder();
  private StringBuilder mProducer = new StringBuilder();
  private StringBuilder mEditor = new StringBuilder();
  private StringBuilder mDirector = new StringBuilder();
  private StringBuilder mCamera = new StringBuilder();
  private StringBuilder mScript = new StringBuilder();
  private StringBuilder mAdditionalPerson = new StringBuilder();
  /**
   * Replaced with a new list at each department start, so a list already given to the item is not
   * filled by the next department.
   */
  private ArrayList<OmdbPerson> mPeople = new ArrayList<OmdbPerson>();
  private String mName;
  private String mUrl;
  private String mRole;
  /**
   * Filled from parent_id and series_id elements; they stay 0 when the element is absent, empty or
   * not a number.
   */
  public int parentId = 0;
  public int seriesId = 0;
  
  public OmdbXmlHandler(OmdbItem item) {
    mItem = item;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may deliver one text node in several pieces, so the text is appended rather than set.
    mText.append(ch, start, length);
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // A fresh buffer at each start tag drops any parent text that came before this child.
    mText = new StringBuilder();
    if ("department".equals(qName)) {
      mMode = attributes.getValue("type");
      mPeople = new ArrayList<OmdbPerson>();
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("date".equals(qName)) {
      
    } else if ("country".equals(qName)) {
      // Example: countries "A" then "B" give "A, B".
      if (mCountries.length() > 0) {
        mCountries.append(", ");
      }
      mCountries.append(mText);
    } else if ("countries".equals(qName)) {
      mItem.setCountries(mCountries.toString());
    } else if ("genre".equals(qName)) {
      if (mGenre.length() > 0) {
        mGenre.append(", ");
      }
      mGenre.append(mText);
    } else if ("abstract".equals(qName)) {
      // Blank abstracts are skipped, so the item keeps its earlier value.
      if (mText.toString().trim().length() > 0) {
        mItem.setAbstract(mText.toString().trim());
      }
    } else if ("name".equals(qName)) {
      mName = mText.toString();
    } else if ("role".equals(qName)) {
      mRole = mText.toString();
    } else if ("url".equals(qName)) {
      mUrl = mText.toString();
    } else if ("person".equals(qName)) {
      // mName, mUrl and mRole are cleared after each person, so a person lacking one of these
      // children gets null, not the previous person's value.
      OmdbPerson person = new OmdbPerson();
      person.setName(mName);
      person.setUrl(mUrl);
      person.setRole(mRole);
      mPeople.add(person);
      mName = mUrl = mRole = null;
    } else if ("department".equals(qName)) {
      // People in departments of any other type are parsed but not handed to the item.
      if ("director".equals(mMode)) {
        mItem.setDirectors(mPeople);
      } else if ("actor".equals(mMode)) {
        mItem.setActors(mPeople);
      } else if ("author".equals(mMode)) {
        mItem.setAuthors(mPeople);
      }
    } else if ("trailer".equals(qName)) {
      
    } else if ("type".equals(qName)) {
      
    } else if ("class".equals(qName)) {
      
    } else if ("original".equals(qName)) {
      
    } else if ("vote".equals(qName)) {
      
    } else if ("genres".equals(qName)) {
      mItem.setGenres(mGenre.toString());
    } else if ("department".equals(qName) || "movie".equals(qName)) {
    } else if ("parent_id".equals(qName)) {
      try {
        if (mText.length() > 0) {
          // Non-numeric text is logged and leaves the earlier value.
          parentId = Integer.parseInt(mText.toString());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if ("series_id".equals(qName)) {
      try {
        if (mText.length() > 0) {
          seriesId = Integer.parseInt(mText.toString());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // Following tags can be processed
      if (mText.toString().trim().length() > 0)
      System.out.println(qName + ":" + mText);
    }
    // Cleared after every end tag, so an enclosing element's text does not include its children's
    // text.
    mText = new StringBuilder();
  }
  
}
