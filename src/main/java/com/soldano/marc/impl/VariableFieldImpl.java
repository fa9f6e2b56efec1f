package com.soldano.marc.impl;

/**
 * Base of this package's fields. isValid tells whether MarcXmlWriter would accept the field.
 */
public abstract class VariableFieldImpl extends info.freelibrary.marc4j.impl.VariableFieldImpl {
	private static final long serialVersionUID = 4516354126581934612L;

	public abstract boolean isValid();
}
