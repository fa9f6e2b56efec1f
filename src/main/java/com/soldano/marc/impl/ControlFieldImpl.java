package com.soldano.marc.impl;

import java.util.regex.Pattern;

import org.marc4j.marc.ControlField;

/**
 * toString() is the tag, a space and the data, so position n of the data is at n + 4.
 */
public class ControlFieldImpl extends VariableFieldImpl implements ControlField {
	private static final long serialVersionUID = -6287245720311417385L;
	private String data;

	public ControlFieldImpl(String tag, String data) {
		if (tag != null) {
			setTag(tag);
		}
		this.data = data;
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public void setData(String data) {
		this.data = data;
	}

	@Override
	public boolean find(String pattern) {
		return data != null && Pattern.compile(pattern).matcher(data).find();
	}

	@Override
	public boolean isValid() {
		return getTag() != null && data != null;
	}

	@Override
	public String toString() {
		return getTag() + " " + data;
	}
}
