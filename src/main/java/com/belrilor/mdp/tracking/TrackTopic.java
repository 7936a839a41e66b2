/*
 * Logs topic navigation: topics shown, see-also links, smart links completed or backed out of, and
 * plain hyperlinks. Static entry points resolve their arguments into names and ids and forward
 * them to private log methods on one shared instance. Where a source title is known, each log
 * method sets it as the manager's resource before opening the stream. It then writes its own
 * leading byte, the time of day and its text fields, and closes the stream. Some methods replace
 * null strings with empty ones; elsewhere a null makes a write throw, and every exception is
 * printed and the record dropped.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Data;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleCategory;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

public class TrackTopic extends MetricClient
{
	public final static byte ID = 6;

	static TrackTopic singleton = new TrackTopic();




	public static void show(Reference ref)
	{
		// The title, topic URL, anchor and section all come from the reference. ref must not be
		// null, because it is read here outside any try block.
		singleton.logShow(ref.getTitle(), ref.getTopicUrl(), ref.getAnchor(), ref.getSection(-1));
	}


	/**
	 * Shows a topic by name without a title. The second argument fills the anchor field, no
	 * resource is set, and the section is written as -1, which writeShort stores as 0xFFFF.
	 */
	public static void show(String name, String title)
	{
		singleton.logShow(null, name, title, -1);
	}


		public static void seeAlso(Topic srcTopic, Reference ref)
		{
			singleton.logSeeAlso(srcTopic, ref);
		}


		public static void smartlinkCompleted(Title srcTitle, Title targetTitle, String searchstring, Data entry, Reference ref)
		{
			// Only the target's document id is passed on; a missing target gives writeDocumentId a
			// null id.
			if (targetTitle != null)
				singleton.logSmartlinkCompleted(srcTitle, targetTitle.getDocumentId(), searchstring, entry, ref);
			else
				singleton.logSmartlinkCompleted(srcTitle, null, searchstring, entry, ref);
		}


		public static void smartLinkBack(Title srcTitle, Title targetTitle, String searchstring, Data search)
		{
			if (targetTitle != null)
				singleton.logSmartlinkBack(srcTitle, targetTitle.getDocumentId(), searchstring, search);
			else
				singleton.logSmartlinkBack(srcTitle,  null, searchstring, search);
		}


		/**
		 * Picks one id for the target group: the single title's document id when the group holds
		 * one title, otherwise the group creator id, falling back to the category id when that is
		 * null. A null group leaves the id null. No entry is passed, so the link name is written
		 * as an empty string.
		 */
		public static void smartLinkBack(Title srcTitle, TitleGroup targetGroup, String searchstring)
		{
			String targetId = null;
			if (targetGroup != null)
			{
				if (targetGroup.isSingleTitle())
				{
					Title targetTitle = targetGroup.getSingleTitle();
						targetId = targetTitle.getDocumentId();
				}
				else
				{
					targetId = targetGroup.getGroupCreatorId();
					if (targetId == null)
					{
						TitleCategory category = targetGroup.getCategory();
						targetId = category.getId();
					}
				}
			}
			singleton.logSmartlinkBack(srcTitle, targetId, searchstring, null);
		}


		public static void hyperlink(Topic srcTopic, String name)
		{
			singleton.logHyperlink(srcTopic, name);
		}





	public byte getId()
	{
		return ID;
	}





    private void logShow(Title title, String name, String anchor, int sectionNd)
    {
     	MetricManager metricManager = MetricManager.getInstance();

    	try
    	{
    		if (anchor == null)
    			anchor = "";

    		 if (title != null)
    			 metricManager.setResource(title);

        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(22);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(name);
        	dos.writeUTF(anchor);
        	// writeShort keeps the low 16 bits of the section number.
        	dos.writeShort(sectionNd);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackTopic.logShow: "+e);
    	}
    }


        private void logSeeAlso(Topic srcTopic, Reference ref)
        {
         	MetricManager metricManager = MetricManager.getInstance();
        	try
        	{
        		 // srcTopic is read without a null check, so a null topic throws here and no
        		 // record is written.
        		 metricManager.setResource(srcTopic.getTitle());

            	DataOutputStream dos = metricManager.openOutputStream(this);

            	dos.writeByte(30);
            	dos.writeInt(DateUtils.getMillisSinceMidnight());
            	dos.writeUTF(srcTopic.getDisplayName());
            	dos.writeUTF(ref.getDisplayName());
            	dos.writeUTF(ref.getTopicUrl());

    	        dos.close();
            }
        	catch(Exception e)
        	{
        		System.out.println("TrackContainer.logInvokeEntry: "+e);
        	}
        }


        /**
         * entry and ref are read without null checks; if either is null, the write throws and the
         * record is lost.
         */
        private void logSmartlinkCompleted(Title srcTitle, String targetId, String searchstring, Data entry, Reference ref)
        {
         	MetricManager metricManager = MetricManager.getInstance();
        	try
        	{
        		if (srcTitle != null)
        			 metricManager.setResource(srcTitle);

            	DataOutputStream dos = metricManager.openOutputStream(this);

            	dos.writeByte(23);
            	dos.writeInt(DateUtils.getMillisSinceMidnight());
            	writeDocumentId(dos, targetId);
            	dos.writeUTF(searchstring);
            	dos.writeUTF(entry.getDisplayName());
            	dos.writeUTF(ref.getTopicUrl());

    	        dos.close();
            }
        	catch(Exception e)
        	{
        		System.out.println("TrackTopic.logSmartlinkCompleted: "+e);
        	}
        }



        private void logSmartlinkBack(Title srcTitle, String targetId, String searchstring, Data entry)
        {
         	MetricManager metricManager = MetricManager.getInstance();

        	// A null search string and a missing entry both become empty strings, so this record
        	// always has all its fields.
        	if (searchstring == null)
        		searchstring = "";

        	String hyperName = "";
        	if (entry != null)
        		hyperName = entry.getDisplayName();

        	try
        	{
        		if (srcTitle != null)
        			metricManager.setResource(srcTitle);

            	DataOutputStream dos = metricManager.openOutputStream(this);

            	dos.writeByte(28);
            	dos.writeInt(DateUtils.getMillisSinceMidnight());
            	writeDocumentId(dos, targetId);
            	dos.writeUTF(searchstring);
            	dos.writeUTF(hyperName);

    	        dos.close();
            }
        	catch(Exception e)
        	{
        		System.out.println("TrackTopic.logSmartlinkBack: "+e);
        	}
        }



    private void logHyperlink(Topic srcTopic, String name)
    {
     	MetricManager metricManager = MetricManager.getInstance();
    	try
    	{
   		 // A null topic only skips the resource step; the hyperlink name is still written.
   		 if (srcTopic != null)
   			 metricManager.setResource(srcTopic.getTitle());

        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(26);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(name);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackTopic.logHyperlink: "+e);
    	}
    }
}
