package com.belrilor.mdp.act;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ZLibInputStreamImpl;
import com.belrilor.mdp.io.PartialInputStream;
import com.belrilor.mdp.security.TEAVInputStream;
import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a topic in an ACT file.
 */
final class ActTopic extends Topic
{

  /**
   * SECTION_SIZE matches a short plus two ints. SEEALSO_SIZE matches 4 anchor bytes, three
   * ints-worth of fields and a final unused short.
   */
  static final int COOKIE_OFFSET = 76;
  static final int COOKIE_SIZE = 8;
  static final int NO_COOKIES = -1;
  static final int TITLE_OFFSET = 72;
  static final int TITLE_SIZE = 12;
  static final int SECTION_SIZE = 10;
  static final int SEEALSO_SIZE = 16;
  protected static final int REC_FORM_UNIT = 0x00000001;
  protected static final int REC_XML = 0x00000002;
  protected static final int REC_REFRESH = 0x00000010;
  protected static final int REC_PATTERN = 0x00000020;
  protected static final int REC_FLOWCHART = 0x00000040;
  protected static final int REC_ENCRYPTED = 0x00000080;
  protected static final int REC_EMPTY = 0x00000100;
  protected static final int REC_SINGLETAG = 0x00000200;
  protected static final int REC_LOCKICON = 0x00000400;
  protected static final int REC_SEEALSO = 0x00000800;
  protected static final int REC_SECTIONMAP = 0x00001000;
  protected static final int REC_BINARY = 0x00002000;
  protected static final int REC_PANEL = 0x00004000;
  protected static final int REC_POPUP = 0x00008000;
  /**
   * This bit is in a section map entry's countOrFlags and marks that section as empty.
   */
  protected static final int SECTION_EMPTY = 0x40;
  private static final String LOCKED = "Locked";
  private int ordinal;
  private ActTitle title;
  protected int flags;
  private int recordOffset;
  private int compressedSize;
  private int uncompressedSize;
  private boolean usesSectionMap;
  private int panelPoolOffset;
  private int panelPoolsize;
  private int sectionOffset;
  private ActEntry[] sectionEntries;
  private ActTopic[] sectionTopics;
  private String[] sectionNames;
  private String[] sectionAbbreviations;
  private String singleTagName = "";

  /**
   * The remaining fields are filled later by readTopicEntry.
   */
  ActTopic(ActTitle title)
  {
    this.title = title;
  }

  ActTopic(ActTitle title, String url, int ordinal, int flags,
      int recordOffset, int compressedSize, int uncompressedSize)
  {
    this.title = title;
    this.url = url;
    this.ordinal = ordinal;
    this.flags = flags;
    this.recordOffset = recordOffset;
    this.compressedSize = compressedSize;
    this.uncompressedSize = uncompressedSize;
    // 3145730 is 2 | 1048576 | 2097152. init has no case for 2 or 1048576, so these bits are
    // marked done here, before canDecrypt and the flag and ordinal getters run checkInit on them.
    initDone(3145730);
    // This is computed from the flags as read, before the clearing below. A map-based title
    // therefore never gives a section map to a pattern, flowchart or binary record, even a locked
    // one.
    usesSectionMap = (flags & REC_SECTIONMAP) == REC_SECTIONMAP
        || ((flags & (REC_BINARY | REC_FLOWCHART | REC_PATTERN)) == 0 && this.title.usesSectionMap());
    // canDecrypt reads REC_ENCRYPTED through checkInit(2), so it must come after initDone.
    // REC_ENCRYPTED, REC_BINARY, REC_XML, REC_SECTIONMAP, REC_EMPTY and REC_SINGLETAG survive the
    // clearing.
    if (!canDecrypt())
    {
      // content cannot be decrypted; clear these flags
      this.flags &= ~(REC_FORM_UNIT | REC_PATTERN | REC_FLOWCHART | REC_SEEALSO | REC_PANEL | REC_POPUP);
    }
  }

  public Title getTitle()
  {
    return title;
  }

  public String[] getSectionNames()
  {
    checkInit(262144);
    return sectionNames;
  }

  @Override
  public String[] getSectionAbbreviations()
  {
    checkInit(262144);
    return sectionAbbreviations;
  }

  /**
   * obtain the section names for this topic except for sections that are empty
   */
  private void loadNonEmptySectionNames()
  {
    if (!canDecrypt())
    {
      // content cannot be decrypted; display only "Locked" to the user
      if (isSingleTagTopic())
        sectionAbbreviations = sectionNames = new String[]
        { LOCKED};
      else
      {
        sectionNames = title.getSectionNames();
        sectionAbbreviations = title.getSectionAbbreviations();
      }
    }
    else if (isSingleTagTopic())
    {
      checkInit(65536);
      sectionAbbreviations = sectionNames = new String[]
      { singleTagName};
    }
    else
    {
      String[] allNames = title.getSectionNames();
      String[] allAbbrevs = title.getSectionAbbreviations();
      // The arrays keep the title's full length, and empty sections stay null so indices still
      // match title section ordinals.
      sectionNames = new String[allNames.length];
      sectionAbbreviations = new String[allNames.length];
      checkInit(2);
      if (usesSectionMap)
      {
        // sectionEntries is filled by readSeeAlsoEx under 65536 and is indexed for every title
        // section.
        checkInit(65536);
        for (int i = 0; i < allNames.length; i++)
        {
          ActEntry se = sectionEntries[i];
          if ((se.countOrFlags & SECTION_EMPTY) != SECTION_EMPTY)
          {
            sectionNames[i] = allNames[i];
            sectionAbbreviations[i] = allAbbrevs[i];
          }
        }
      }
      else
      {
        if (sectionTopics == null)
          sectionTopics = new ActTopic[getSectionCount()];
        for (int i = 0; i < allNames.length; i++)
        {
          if (sectionTopics[i] == null)
            sectionTopics[i] = (ActTopic) getSectionTopic(i);
          if (!sectionTopics[i].isEmptyTopic())
          {
            sectionNames[i] = allNames[i];
            sectionAbbreviations[i] = allAbbrevs[i];
          }
        }
      }
    }
    initDone(262144);
  }

  /**
   * Returns the number of sections contained in this topic.
   */
  public int getSectionCount()
  {
    return isSingleTagTopic() ? 1 : title.getSectionCount();
  }

  /**
   * Gets the contents of the named section as a byte array.
   * 
   * @return This section in byte form.
   */
  public byte[] getSection(String sectionName)
  {
    // A single-tag topic has one section, so the name is ignored.
    return isSingleTagTopic() ? getSection(0) : getSection(title.getSectionOrdinal(sectionName));
  }

  /**
   * Gets the contents of the section specified by the ordinal. Each section of a
   * Topic represents a block of text corresponding to a mnemonic tag. You can
   * find out how many sections (mnemonic tags) are contained in this Topic by
   * calling {@link #getSectionCount()}.
   * 
   * @return The specified section in byte form.
   */
  public byte[] getSection(int ordinal)
  {
    byte[] buffer;

    if (!canDecrypt())
    {
      // return a locked-topic notice with a purchase link
      String msg =
          "<p>Thank you for trying " + title.getDisplayName() + ".</p>"
              + "<p>"
              + "This topic is currently locked. "
              + "While "
              + title.getDisplayName()
              + " is in Trial Mode, you can view the full index, but only some of the content."
              + "</p>"
              + "<p>"
              + "The full content becomes available when this Examplesoft resource is unlocked by registering a resource-specific Serial Number, which is obtained when the Examplesoft resource is purchased."
              + "</p>"
              + "<p>"
              + "To buy "
              + title.getDisplayName()
              + " and receive your resource-specific Serial Number visit <a href=\"http://www.examplesoft.example\">www.examplesoft.example</a> or your authorized Examplesoft reseller."
              + "</p>";
      // The notice is returned in place of content as ISO-8859-1 bytes.
      buffer = EncodingConversions.unicodeToISO8859Bytes(msg);
    }
    else
    {
      checkInit(2);
      if (!usesSectionMap || isBinaryTopic())
        buffer = getSectionUsingTopic(ordinal);
      else
        buffer = getSectionUsingMap(ordinal);
    }
    return buffer;
  }

  /**
   * Returns the ordinal position of this Topic within the Reference Title.
   */
  public int getOrdinal()
  {
    checkInit(1048576);
    return ordinal;
  }

  /**
   * Creates a Reference for this Topic.
   */
  public Reference getReference()
  {
    return title.createReference(this);
  }

  private int readFully(InputStream is, byte buffer[]) throws IOException
  {
    int bytesRequested = buffer.length;
    int bytesRead = 0;
    // read may return fewer bytes than requested, so this loops until the buffer is full or a read
    // returns no bytes.
    int n = is.read(buffer);
    bytesRead += n;
    while (n > 0 && bytesRead != bytesRequested)
    {
      n = is.read(buffer, bytesRead, bytesRequested - bytesRead);
      bytesRead += n;
    }
    return bytesRead;
  }

  private long skipFully(InputStream is, long len) throws IOException
  {
    long bytesSkipped = 0;
    // skip may skip fewer bytes than requested, so this loops until done or a skip returns 0.
    long n = is.skip(len);
    bytesSkipped += n;
    while (bytesSkipped < len && n > 0)
    {
      n = is.skip(len - bytesSkipped);
      bytesSkipped += n;
    }
    return bytesSkipped;
  }

  /**
   * Opens a stream to the Topic content. The client must close the stream.
   */
  public InputStream openInputStream()
  {
    InputStream inp = null;
    DataInputStream dis = null;
    try
    {
      dis = title.openDataInputStream(title.getDocumentId(), title.getFileName());
      // The record is bounded to compressedSize so the inflater cannot read into the next record.
      // Decryption sits under inflation, and encrypted records are always inflated.
      dis.skipBytes(title.getDataOffset() + recordOffset);
      inp = new PartialInputStream(dis, compressedSize);
      if (isEncryptedTopic())
        inp = new ZLibInputStreamImpl(new TEAVInputStream(inp, getKey()));
      else if (title.isCompressed())
        inp = new ZLibInputStreamImpl(inp);
    }
    catch (Exception e)
    {
      DataSource.close(dis);
      inp = null;
    }
    return inp;
  }

  /**
   * Whether this topic carries the refresh flag.
   */
  public boolean isRefreshTopic()
  {
    checkInit(2);
    return (flags & REC_REFRESH) == REC_REFRESH;
  }

  /**
   * Whether this is a pattern topic.
   */
  public boolean isPatternTopic()
  {
    checkInit(2);
    return ((flags & REC_PATTERN) == REC_PATTERN) && canDecrypt();
  }

  /**
   * Whether this is a form unit pattern topic.
   */
  public boolean isFormUnitTopic()
  {
    checkInit(2);
    return ((flags & (REC_FORM_UNIT | REC_PATTERN)) == (REC_FORM_UNIT | REC_PATTERN)) && canDecrypt();
  }

  /**
   * Whether this is a flowchart.
   */
  @Override
  public boolean isFlowchartTopic()
  {
    checkInit(2);
    return (flags & REC_FLOWCHART) == REC_FLOWCHART && canDecrypt();
  }

  /**
   * Whether this is a panel element.
   */
  public boolean isPanelElementTopic()
  {
    checkInit(2);
    return ((flags & REC_PANEL) == REC_PANEL) && canDecrypt();
  }

  /**
   * Whether this is a popup element.
   */
  public boolean isPopupElementTopic()
  {
    checkInit(2);
    return ((flags & REC_POPUP) == REC_POPUP) && canDecrypt();
  }

  /**
   * Whether this is an xml topic.
   */
  public boolean isXMLTopic()
  {
    checkInit(2);
    return ((flags & REC_XML) == REC_XML) && canDecrypt();
  }

  /**
   * Whether this is a binary topic.
   */
  @Override
  public boolean isBinaryTopic()
  {
    checkInit(2);
    return ((flags & REC_BINARY) == REC_BINARY) && canDecrypt();
  }

  /**
   * Whether this is a protected (encrypted) topic.
   */
  public boolean isEncryptedTopic()
  {
    checkInit(2);
    return (flags & REC_ENCRYPTED) == REC_ENCRYPTED;
  }

  /**
   * Whether this is an empty topic.
   */
  public boolean isEmptyTopic()
  {
    checkInit(2);
    return (flags & REC_EMPTY) == REC_EMPTY;
  }

  /**
   * Whether this is a single tag topic.
   */
  public boolean isSingleTagTopic()
  {
    checkInit(2);
    return (flags & REC_SINGLETAG) == REC_SINGLETAG;
  }

  /**
   * Whether this topic is marked as locked and the title is still locked.
   */
  public boolean isLockedTopic()
  {
    checkInit(2);
    // The lock icon applies only while the title is still locked.
    return (flags & REC_LOCKICON) == REC_LOCKICON && !getTitle().isUnlocked();
  }

  public boolean isFormularyTopic()
  {
    String value = getAttribute("formulary");
    return value != null && value.equals("true");
  }

  /**
   * Whether this protected topic can be decrypted.
   */
  public boolean canDecrypt()
  {
    checkInit(2);
    return  !isEncryptedTopic() || getTitle().isUnlocked();
  }

  /**
   * Whether this Topic has a list of reference to other Topics.
   */
  public boolean hasSeeAlsoList()
  {
    checkInit(2);
    return (flags & REC_SEEALSO) == REC_SEEALSO;
  }

  /**
   * initialization implementation
   */
  protected void init(int what)
  {
    // Each case loads one lazily-initialized part. Any other code throws, so every other bit
    // checked must be marked done elsewhere.
    switch (what)
    {
      case 1 :
        loadName();
        break;

      case 65536 :
        loadSeeAlso();
        break;

      case 262144 :
        loadNonEmptySectionNames();
        break;

      case 4 :
        loadAttributes();
        break;

      case 33554432 :
        loadCookies();
        break;

      default :
        throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + what);
    }
  }

  void setDisplayName(String str)
  {
    this.displayName = str;
  }

  /**
   * Reads this topic's entry from the topic table of an ACT title.
   */
  void readTopicEntry(ActDataInputStream is, int ordinal) throws IOException
  {
    int offsetToStringPool = title.getStringPoolOffset();
    this.ordinal = ordinal;

    // skip to the record
    int offset = ordinal * 20 + 80;
    is.skipBytes(offset);
    int name = is.readInt();
    int nameSize = is.readUnsignedShort();
    int flags = is.readUnsignedShort();
    int recordOffset = is.readInt();
    int compressedSize = is.readInt();
    int uncompressedSize = is.readInt();

    this.flags = flags;
    this.recordOffset = recordOffset;
    this.compressedSize = compressedSize;
    this.uncompressedSize = uncompressedSize;
    offset += 20;

    // now seek to the string and read it in
    is.skipBytes(offsetToStringPool + name - offset);
    this.url = is.readWinCEString(nameSize + 1);

    // calculate derived flag
    usesSectionMap = (flags & REC_SECTIONMAP) == REC_SECTIONMAP
        || ((flags & (REC_BINARY | REC_FLOWCHART | REC_PATTERN)) == 0 && title.usesSectionMap());
    initDone(3145730);
    if (!canDecrypt())
    {
      // content cannot be decrypted; clear these flags
      this.flags &= ~(REC_FORM_UNIT | REC_PATTERN | REC_FLOWCHART | REC_SEEALSO | REC_PANEL | REC_POPUP);
    }
  }

  /**
   * Scans the topic table from startOrd up to endOrd for the entry whose url
   * equals requestedUrl and reads the details of that entry into this topic.
   */
  void readTopicEntry(DataInputStream is, String requestedUrl, int startOrd, int endOrd, StringPoolReader topicStrings) throws IOException
  {
    // Each iteration reads exactly one 20-byte record, so the stream stays aligned. ordinal ends
    // as the index of the match, and endOrd is exclusive.
    int offset = startOrd * 20 + 80;
    is.skipBytes(offset);

    this.ordinal = startOrd;
    while (this.ordinal < endOrd)
    {
      int url = is.readInt();
      int nameSize = is.readUnsignedShort();
      int flags = is.readUnsignedShort();
      int recordOffset = is.readInt();
      int compressedSize = is.readInt();
      int uncompressedSize = is.readInt();
      String curUrl = topicStrings.readString(url, nameSize);
      if (requestedUrl.equals(curUrl))
      {
        this.url = requestedUrl;

        // initialize fields
        this.flags = flags;
        this.recordOffset = recordOffset;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
        usesSectionMap = (flags & REC_SECTIONMAP) == REC_SECTIONMAP
            || ((flags & (REC_BINARY | REC_FLOWCHART | REC_PATTERN)) == 0 && title.usesSectionMap());
        initDone(3145730);
        return;
      }
      else
      {
        this.ordinal++;
      }
    }

    // could not locate the topic
    throw new IOException("Topic for url '" + requestedUrl + "' not found");
  }

  /**
   * Loads this Topic's displayName from the "ACT TITLE" file.
   */
  void loadName()
  {
    ActDataInputStream is = null;
    try
    {
      is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".ttl");

      // open ACT TITLE resource to get topic name
      readName(is);
    }
    catch (Exception e)
    {
      System.out.println("ActTopic.loadName: " + e);
    }
    finally
    {
      DataSource.close(is);
    }
  }

  /**
   * Reads the "See Also" information for this Topic.
   */
  private void loadSeeAlso()
  {
    // Topics with nothing readable get an empty list, so getTopicSection subtracts only the 2-byte
    // count.
    if (isBinaryTopic() || !canDecrypt() || !(hasSeeAlsoList() || usesSectionMap))
    {
      seeAlsoList = new ActReference[0];
      initDone(65536);
    }
    else
    {
      InputStream is = null;
      try
      {
        is = openInputStream();
        if (usesSectionMap)
          readSeeAlsoEx(new ActDataInputStream(is));
        else
          readSeeAlso(new DataInputStream(is));
      }
      catch (Exception e)
      {
        System.out.println("ActTopic.loadSeeAlso: " + e);
      }
      finally
      {
        DataSource.close(is);
      }
    }
  }

  protected String getSectionUrl(String url, int ordinal)
  {
    String newUrl;
    if (usesSectionMap)
    {
      // use the base url for section info
      newUrl = url;
    }
    else
    {
      // replace the digits after the first '/' with the section ordinal
      int pos = url.indexOf('/') + 1;
      int sectionEnd;
      for (sectionEnd = pos; sectionEnd < url.length(); sectionEnd++)
        if (!Character.isDigit(url.charAt(sectionEnd)))
          break;
      if (ordinal > 0)
        newUrl = url.substring(0, pos) + ordinal + url.substring(sectionEnd);
      else
        newUrl = url.substring(0, pos) + url.substring(sectionEnd);
    }
    return newUrl;
  }

  private ActTopic getSectionTopic(int ordinal)
  {
    String url2 = getSectionUrl(url, ordinal);
    // A URL that does not change means the section lives in this topic's own record.
    return url2.equals(url) ? this : (ActTopic) title.getTopic(url2);
  }

  /**
   * Reads the attribute list for this Topic.
   */
  private void loadAttributes()
  {
    attributes = new Hashtable<String, String>();
    ActDataInputStream is = null;
    try
    {
      // open ACT ATR resource to get topic attributes
      is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".atr");
      String[] attrs = getCookies(is, "katr");
      if (attrs != null)
      {
        for (int i = 0; i < attrs.length; i++)
        {
          String a = attrs[i];
          // The entry is split at the first '=', so "a=b=c" maps a to "b=c". Entries without '='
          // are dropped.
          int j = a.indexOf('=');
          if (j >= 0)
            attributes.put(a.substring(0, j), a.substring(j + 1));
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("ActTopic.loadAttributes: " + e);
    }
    finally
    {
      DataSource.close(is);
    }
    // This is marked done even after a failure, so a failed read leaves attributes empty or
    // partial rather than being retried.
    initDone(4);
  }

  private String[] getCookies(ActDataInputStream is, String cat) throws IOException
  {
    // read type (should equal "K2CK")
    String type = is.readWinCEString(4);
    if (!"K2CK".equals(type))
      throw new IOException("Unexpected ACT COOKIE type: " + type);

    // skip to flags field and see if this an indexable cookie text file
    is.skipBytes(44);
    is.readInt();
    int flags = is.readUnsignedShort();
    int offset = 54;
    boolean isIndexedCookieFile = (flags & 0x1000) == 0x1000;

    // skip to the list of cookie categories
    if (isIndexedCookieFile)
    {
      int catOffsetOffset = 102;
      is.skipBytes(catOffsetOffset - offset);
      offset = catOffsetOffset;
      int catCount = is.readUnsignedShort();
      offset += 2;
      // Indexed files keep a category table of 8 bytes per category ending at 176. For example, 2
      // categories put the first list at 192.
      int firstListOffset = catCount * 8 + 176;
      is.skipBytes(firstListOffset - offset);
      offset = firstListOffset;
    }
    else
    {
      // Non-indexed files have no category table, so the list sits at fixed offset 68 (54 + 14).
      is.skipBytes(14);
      offset = 68;
    }

    // skip an unused field and read the category
    is.readInt();
    String category = is.readWinCEString(4);
    if (!cat.equals(category))
      throw new IOException("Unexpected ACT " + cat + " category: " + category);

    // read the starting positions of the cookies
    offset += 8;
    int cookiesOffsetOffset = offset;
    // The offset table holds 8 bytes per topic ordinal: an int offset, an unused short and a
    // cookie count.
    is.skipBytes(cookiesOffsetOffset + (ordinal << 3) - offset);
    int cookiesOffset = is.readInt();
    String cookies[] = null;
    if (cookiesOffset != NO_COOKIES)
    {
      is.readUnsignedShort();
      int cookieCount = is.readUnsignedShort();
      // offset is advanced past the whole 8-byte slot just consumed, so the skip to cookiesOffset
      // is relative to the current position.
      offset = cookiesOffsetOffset + (ordinal + 1 << 3);
      int cookiesTypeOffset = cookiesOffset;
      is.skipBytes(cookiesTypeOffset - offset);
      cookies = new String[cookieCount];
      int[] indexOrdinals = new int[cookieCount];
      if (isIndexedCookieFile)
      {
        // first look into the cookie text file hash table
        for (int cookieNumber = 0; cookieNumber < cookieCount; cookieNumber++)
        {
          is.readByte();
          is.read();
          indexOrdinals[cookieNumber] = is.readUnsignedShort();
        }

        // sort the index ordinals to prepare for a batched binary search
        ArraysImpl.sort(indexOrdinals, 0, cookieCount);

        // position yourself at the start and lookup the hash list; add it to the list
        is.reset();
        IndexEntry[] entries = title.getAttributeIndex().readEntries(is, indexOrdinals);
        for (int i = 0, n = entries.length; i < n; i++)
        {
          IndexEntry entry = entries[i];
          cookies[i] = entry != null ? entry.getDisplayName() : null;
        }
      }
      else
      {
        // non-indexable cookie text files are looked up in batches per index
        int cookieType;
        int lastCookieType = -1;
        int curPos = 0;
        int lastPos = 0;
        int cookieNumber = 0;
        // process the binary cookie list
        while (cookieNumber < cookieCount)
        {
          cookieType = is.readByte();
          is.read();
          if (cookieType != lastCookieType && curPos > 0)
          {
            // lookup the current batch
            getCookieStrings(lastCookieType, indexOrdinals, cookies, lastPos, curPos);
            lastPos += curPos;
            curPos = 0;
          }
          lastCookieType = cookieType;
          indexOrdinals[curPos++] = is.readUnsignedShort();
          cookieNumber++;
        }
        if (curPos > 0)
        {
          // lookup the last batch
          getCookieStrings(lastCookieType, indexOrdinals, cookies, lastPos, curPos);
        }
      }
    }
    return cookies;
  }

  private void getCookieStrings(int indexNum, int[] indexOrdinals, String[] cookieStrings, int startPos, int count)
  {
    System.out.println("Batch lookup: offset=" + startPos + ", count=" + count);
    Index index = title.getIndex(indexNum);
    // An index number one past the last visible index selects the hidden index.
    if (indexNum == title.getIndexCount())
      index = title.getHiddenIndex();
    int[] ordinals = new int[count];
    System.arraycopy(indexOrdinals, 0, ordinals, 0, count);

    // sort the index ordinals to prepare for a batched binary search
    ArraysImpl.sort(ordinals, 0, count);
    IndexEntry[] entries = index.getEntries(ordinals);
    for (int i = 0; i < count; i++)
    {
      IndexEntry entry = entries[i];
      cookieStrings[startPos + i] = entry != null ? entry.getDisplayName() : null;
    }
  }

  private void loadCookies()
  {
    keywords = new Hashtable<String, String[]>();
    Vector<String> cats = title.getCategorySuffixes();
    for (int j = 0, n = cats.size(); j < n; j++)
    {
      String cat = cats.elementAt(j);
      ActDataInputStream is = null;
      try
      {
        is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + cat);
        try
        {
          // turn the file suffix into the cookie category name
          cat = "k" + cat.substring(1);
          String[] cookies = getCookies(is, cat);
          keywords.put(cat, cookies);
        }
        catch (Exception e)
        {
          System.out.println("ActTopic.loadCookies: " + e);
        }
      }
      catch (Exception e)
      {
        // remove this category; its cookie file could not be opened
        cats.removeElement(cat);
        n--;
        j--;
      }
      finally
      {
        DataSource.close(is);
      }
    }
    initDone(33554432);
  }

  /**
   * Gets the contents of the specified section as a byte array.
   * 
   * @return This section in byte form.
   */
  private byte[] getSectionUsingTopic(int ordinal)
  {
    byte[] buffer;
    if (isSingleTagTopic() || !isPlainTopic())
      buffer = getTopicSection();
    else
    {
      if (sectionTopics == null)
        sectionTopics = new ActTopic[getSectionCount()];
      if (sectionTopics[ordinal] == null)
        sectionTopics[ordinal] = (ActTopic) getSectionTopic(ordinal);
      buffer = (byte[]) sectionTopics[ordinal].getTopicSection();
    }
    return buffer;
  }

  /**
   * Returns only the contents of this topic as a byte array.
   * 
   * @return This section in byte form.
   */
  private byte[] getTopicSection()
  {
    InputStream is = null;
    byte[] buffer = null;
    try
    {
      // skip the see-also list (a count plus 2 bytes per entry) ahead of the content
      int size = uncompressedSize;
      if (hasSeeAlsoList())
      {
        checkInit(65536);
        size -= (seeAlsoList.length + 1) * 2;
      }
      is = openInputStream();
      skipFully(is, uncompressedSize - size);
      buffer = new byte[size];
      readFully(is, buffer);
    }
    catch (Exception e)
    {
      System.out.println("ActTopic.getSection: " + e);
      buffer = null;
    }
    finally
    {
      DataSource.close(is);
    }
    return buffer;
  }

  /**
   * Returns the contents of the specified section as a byte array specified
   * given the section map.
   * 
   * @return This section in byte form.
   */
  private byte[] getSectionUsingMap(int ordinal)
  {
    checkInit(65536);
    byte[] buffer = null;
    // An ordinal outside the map, or a map that is not loaded, yields null.
    if (ordinal >= 0 && sectionEntries != null && ordinal < sectionEntries.length)
    {
      ActEntry entry = sectionEntries[ordinal];
      InputStream is = null;
      try
      {
        is = openInputStream();
        skipFully(is, sectionOffset + entry.offset);
        // For these topics the buffer is the panel pool, located relative to the section start,
        // instead of the entry's own size.
        if (isXMLTopic() || isPanelElementTopic() || isPopupElementTopic())
        {
          skipFully(is, panelPoolOffset);
          buffer = new byte[panelPoolsize];
        }
        else
          buffer = new byte[entry.size];
        readFully(is, buffer);
      }
      catch (Exception e)
      {
        System.out.println("ActTopic.getSectionUsingMap: " + e);
        buffer = null;
      }
      finally
      {
        DataSource.close(is);
      }
    }
    return buffer;
  }

  /**
   * Reads the list of "See Also" Topics from the ACT file.
   */
  private void readSeeAlso(DataInputStream is) throws IOException
  {
    int seeAlsoCount = is.readUnsignedShort();
    seeAlsoList = new ActReference[seeAlsoCount];
    for (int i = 0; i < seeAlsoCount; i++)
      seeAlsoList[i] = new ActReference(title, is.readUnsignedShort());
    title.loadReferenceNames((ActReference[]) seeAlsoList);
    initDone(65536);
  }

  /**
   * Reads the list of "See Also" Topics from the ACT file as well as the
   * section map which appears at the end of the Topic stream.
   */
  private void readSeeAlsoEx(ActDataInputStream is) throws IOException
  {
    int seeAlsoCount = is.readUnsignedShort();
    seeAlsoList = new ActReference[seeAlsoCount];
    ActEntry seeAlsoEntries[] = new ActEntry[seeAlsoCount];
    byte[] anchor = new byte[4];
    int i;
    for (i = 0; i < seeAlsoCount; i++)
    {
      is.readFully(anchor);
      int ordinal = is.readInt();
      // A zero first anchor byte means the reference has no anchor.
      if (anchor[0] == '\0')
        seeAlsoList[i] = new ActReferenceEx(title, ordinal, null);
      else
        seeAlsoList[i] = new ActReferenceEx(title, ordinal, new String(anchor));
      ActEntry entry = new ActEntry();
      seeAlsoEntries[i] = entry;
      entry.position = i;
      entry.offset = is.readInt();
      entry.size = is.readUnsignedShort();
      is.readShort(); // unused field
    }

    // read the section map
    int sectionCount = is.readUnsignedShort();;
    sectionEntries = new ActEntry[sectionCount];
    for (i = 0; i < sectionCount; i++)
    {
      ActEntry entry = sectionEntries[i] = new ActEntry();
      entry.position = i;
      entry.countOrFlags = is.readUnsignedShort();
      entry.offset = is.readInt();
      entry.size = is.readInt();
    }

    // read a potential "Single Tag Topic"
    int singleTagNamesz = is.read();
    if (singleTagNamesz > 0)
      singleTagName = is.readWinCEString(singleTagNamesz + 1);

    // compute the start position of the section data
    int hdrSize = 6 + seeAlsoCount * SEEALSO_SIZE + sectionCount * SECTION_SIZE + singleTagNamesz;
    sectionOffset = hdrSize;

    // resolve the anchor names
    for (i = 0; i < seeAlsoEntries.length; i++)
    {
      ActEntry entry = seeAlsoEntries[i];
      if (entry.size > 0)
      {
        ActReference ref = (ActReference) seeAlsoList[entry.position];
        ref.setDisplayName(is.readWinCEString(entry.size + 1));
      }
    }

    // The panel pool fields come after the anchor names, so they must be read last.
    if (isPanelElementTopic() || isPopupElementTopic() || isXMLTopic())
    {
      // skip three unused fields, then read the panel pool position
      is.readUnsignedShort();
      is.readUnsignedShort();
      is.readUnsignedShort();
      panelPoolOffset = is.readUnsignedShort();
      panelPoolsize = is.readUnsignedShort();
    }

    title.loadReferenceNames((ActReference[]) seeAlsoList);
    initDone(65536);
  }

  /**
   * Locate and read the topic name
   */
  private void readName(ActDataInputStream is) throws IOException
  {
    String type = is.readWinCEString(4);
    if (!"K2TL".equals(type))
      throw new IOException("Unexpected ACT TITLE type: " + type);

    // skip to this topic's name entry and read the name
    int offset = ordinal * TITLE_SIZE + TITLE_OFFSET;
    is.skipBytes(offset - 4);
    int funcnamesOffset = is.readInt();
    int funcnamesSize = is.readUnsignedShort();
    offset += 6;
    is.skipBytes(funcnamesOffset - offset);
    displayName = is.readWinCEString(funcnamesSize + 1);
    initDone(1);
  }

  private byte[] getKey() throws IOException
  {
    // The block is 2 bytes of document id, 2 of docKey, 2 of ordinal (low 16 bits), 6 of
    // lower-cased name, then 2 + 2 of product key. That makes 16 bytes. The document id needs at
    // least 4 bytes and the product id at least 2.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(16); // 16 byte block
    DataOutputStream dos = new DataOutputStream(baos);
    String enc = "ISO-8859-1";
    String name = title.getDocumentName();
    String prodid = title.getProductId();

    byte[] docbytes = title.getDocumentId().getBytes(enc);
    dos.write(docbytes[0]);
    dos.write(docbytes[1]);
    int docKey = (docbytes[2] << 8) | docbytes[3];

    docKey &= ordinal;
    dos.writeShort(docKey);
    dos.writeShort(ordinal);

    // The name is doubled until it holds 6 characters, so "abc" becomes "abcabc" and its first 6
    // bytes are written.
    while (name.length() < 6)
    {
      name += name;
    }
    byte[] namebytes = name.toLowerCase().getBytes(enc);
    dos.write(namebytes, 0, 6);

    byte[] prodidbytes = prodid.getBytes(enc);
    int prodKey = (prodidbytes[prodidbytes.length - 2] << 8) | prodidbytes[prodidbytes.length - 1];
    prodKey = prodKey ^ ordinal;
    dos.writeShort(prodKey);
    // XOR-ing with ordinal a second time cancels the earlier XOR, so this pair holds the product
    // id's last two bytes.
    dos.writeShort(prodKey ^ ordinal);

    dos.close();
    return baos.toByteArray(); // 16 byte block
  }
}
