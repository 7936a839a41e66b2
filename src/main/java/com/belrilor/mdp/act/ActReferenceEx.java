package com.belrilor.mdp.act;

/**
 * A reference into a title whose topics keep all their sections in one record (titles with the
 * anchors flag, topics with a section map). The topic URL names the whole topic, so its digits
 * do not select a section; the section comes from adjustFor, and the anchor is given with the
 * ordinal or after '#'.
 */
class ActReferenceEx extends ActReference {

	ActReferenceEx(ActTitle title, int ordinal, String anchor) {
		super(title, ordinal);
		// A null anchor means the reference has none.
		this.anchor = anchor;
	}

	public ActReferenceEx(ActTitle title, String url, String baseUrl) {
		super(title, url, baseUrl);
	}

	public ActReferenceEx(ActTopic topic) {
		super(topic);
	}

	protected void parseTopicUrl(String url) {
		if (url.startsWith("../")) {
			// A leading "../" is dropped, so a relative URL names the same topic as a plain one.
			url = url.substring(3);
		}
		topicUrl = url;
		// Always section 0, since the URL names the whole topic.
		section = 0;
	}
}
