/*
 * Holds the enter and leave messages for one branding group, and equality depends on the group
 * alone.
 */
package com.belrilor.mdp.ui.branding;

public class BrandMessage 
{
	private String brandingGroup;
	private String enterMessage;
	private String leaveMessage;
	
	public BrandMessage(String brandingGroup, String enterMessage, String leaveMessage)
	{
		this.brandingGroup = brandingGroup;
		this.enterMessage = enterMessage;
		this.leaveMessage = leaveMessage;
	}
	
	public String getBrandingGroup() {
		return brandingGroup;
	}
	public void setBrandingGroup(String brandingGroup) {
		this.brandingGroup = brandingGroup;
	}
	public String getEnterMessage() {
		return enterMessage;
	}
	public void setEnterMessage(String enterMessage) {
		this.enterMessage = enterMessage;
	}
	public String getLeaveMessage() {
		return leaveMessage;
	}
	public void setLeaveMessage(String leaveMessage) {
		this.leaveMessage = leaveMessage;
	}
	
 	@Override
 	public boolean equals(Object obj) 
 	{
		// Only the branding group is compared, so two messages with group "g" but different texts
		// are equal. A null group on this side gives false, even against itself or another message
		// whose group is null.
		boolean equal = false;
		if (obj instanceof BrandMessage) 
		{
			BrandMessage targetBrandMessage = (BrandMessage) obj;
			String myBrandingGrp = getBrandingGroup();
			String tgtBrandingGrp = targetBrandMessage.getBrandingGroup();
			if (myBrandingGrp!=null) {
				if (myBrandingGrp.equals(tgtBrandingGrp)) {
					equal = true;
				} 
			}

		}
		return equal;
	}	
	
}
