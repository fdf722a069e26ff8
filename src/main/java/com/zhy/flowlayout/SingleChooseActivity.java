/*
 * Shows six tags in a TagFlowLayout and reacts to taps and selection changes. Layout and view ids
 * are looked up by name at runtime through MResource.getIdByName instead of generated R constants.
 * The same list backs both the adapter and the click handler, so a tapped position indexes
 * straight into it. Tapping a tag shows its name in a toast, and any change to the selection
 * writes the selected positions into the window title.
 */
package com.zhy.flowlayout;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SingleChooseActivity extends Activity
{

	private TagFlowLayout mFlowLayout;
	private List<Info> mVals = new ArrayList<Info>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "fragment_single_choose"));

		init();
	}

	public void init()
	{
		// Builds the backing list before the adapter is created, because the adapter receives this
		// list and renders one tag per entry.
		for (int i = 0; i < 6; i++)
		{
			Info info = new Info(1 + i, "hah" + i, i);
			mVals.add(info);
		}

		final LayoutInflater mInflater = LayoutInflater.from(this);
		mFlowLayout = (TagFlowLayout) findViewById(MResource.getIdByName(getApplication(), "id", "id_flowlayout"));

		mFlowLayout.setAdapter(new TagAdapter<Info>(mVals)
		{
			@Override
			public View getView(FlowLayout parent, int position, Info t)
			{
				// Passing the flow layout as root with attach false gives the inflated view the
				// right layout params and leaves adding it to TagFlowLayout.
				TextView tv = (TextView) mInflater.inflate(MResource.getIdByName(getApplication(), "layout", "tv"), mFlowLayout, false);
				tv.setText(t.getName());
				return tv;
			}
		});

		mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener()
		{
			@Override
			public boolean onTagClick(View view, int position, FlowLayout parent)
			{
				// The position matches the adapter's position because both use mVals.
				Toast.makeText(SingleChooseActivity.this, mVals.get(position).getName(), Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		mFlowLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener()
		{
			@Override
			public void onSelected(Set<Integer> selectPosSet)
			{
				// For example, selecting the third tag shows "choose:[2]", since positions are
				// zero-based.
				setTitle("choose:" + selectPosSet.toString());
			}
		});
	}
}
