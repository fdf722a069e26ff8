package com.zhy.flowlayout;

/**
 * One sample entry of SingleChooseActivity: an id, the name shown on its tag and its position.
 */
public class Info
{
	private final int id;
	private final String name;
	private final int position;

	public Info(int id, String name, int position)
	{
		this.id = id;
		this.name = name;
		this.position = position;
	}

	public String getName()
	{
		return name;
	}
}
