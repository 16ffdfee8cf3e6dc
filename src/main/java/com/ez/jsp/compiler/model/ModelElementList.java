package com.ez.jsp.compiler.model;

import java.util.AbstractList;
import java.util.List;

/**
 * The children of a container, kept in the list it is given. A Template added right after a
 * Template is merged into it, so a container holds one Template for each run of text.
 */
public class ModelElementList extends AbstractList<ModelElement> {

	private List<ModelElement> list;

	public ModelElementList(List<ModelElement> list) {
		this.list = list;
	}

	@Override
	public ModelElement get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean add(ModelElement e) {
		ModelElement last = list.isEmpty() ? null : list.get(list.size() - 1);
		if (last instanceof Template && e instanceof Template) {
			((Template) last).merge((Template) e);
			return true;
		}
		return list.add(e);
	}
}
