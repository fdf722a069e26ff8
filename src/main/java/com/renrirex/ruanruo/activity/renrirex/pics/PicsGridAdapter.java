/*
 * Fills a picture-picker grid whose first cell is a camera tile and whose other cells show files
 * from one folder. The selection is kept as full paths (folder + "/" + name) in the static list
 * PicsActivity.mSelectedImages. Tapping a picture toggles it, capped at canCheckedCount, and with
 * a cap of 1 a new pick replaces the old one. The running count num drives the "完成 (n/max)" text
 * of PicsActivity.checkedImgCount. Tapping the camera tile sends message 111 to the activity's
 * mHandler, first clearing the selection in single-pick mode.
 */
package com.renrirex.ruanruo.activity.renrirex.pics;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;

import java.util.List;

public class PicsGridAdapter extends CommonAdapter<String>
{

	/**
	 * 文件夹路径
	 */
	private String mDirPath;
	private int  canCheckedCount=0;//最大可选中的张数
	/**
	 * Starts at the size of the shared selection when the adapter is built, so pictures picked
	 * earlier are counted.
	 */
	private int num;
	private PicsActivity  context;
	/**
	 * Holder and name of the latest pick, used in single-pick mode to clear its check mark when
	 * another picture replaces it.
	 */
	private ViewHolder selectedHolder;
	private String selectedPic;

	public PicsGridAdapter(PicsActivity context, List<String> mDatas, int itemLayoutId, String dirPath,int canCheckedCount)
	{
		super(context, mDatas, itemLayoutId,true);
		this.mDirPath = dirPath;
		this.context = context;
		this.canCheckedCount = canCheckedCount;
		num = PicsActivity.mSelectedImages.size();
	}

	@Override
	public void convert(final ViewHolder helper, final String item, final int position)
	{
		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		//设置图片的比例
		mImageView.getLayoutParams().width = RenrirexContext.screenWidth/3;
		mImageView.getLayoutParams().height = RenrirexContext.screenWidth/3;
		if(position==0){
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mImageView.setImageResource(R.drawable.xiangji);//设置默认图片
			mSelect.setVisibility(View.GONE);
		}else{
			mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Holders are recycled, so each bind first resets the placeholder image, the unchecked
			// box and the tint left from the item the holder last showed.
			helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
			helper.setImageResource(R.id.id_item_select,  R.drawable.chaeckbox_passer_normal);
			mSelect.setVisibility(View.VISIBLE);
			helper.setImageByUrl(R.id.id_item_image,mDirPath + "/" + item);
			mImageView.setColorFilter(null);
		}
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(position>0 ){//因为0的位置是  照相机

					// 已经选择过该图片
					if (PicsActivity.mSelectedImages.contains(mDirPath + "/" + item))
					{
						selectedPic = null;
						selectedHolder=null;
						PicsActivity.mSelectedImages.remove(mDirPath + "/" + item);
						mSelect.setImageResource(R.drawable.chaeckbox_passer_normal);
						mImageView.setColorFilter(null);
						num--;
						// Example with a cap of 9: deselecting one of three picks leaves num at 2
						// and shows "完成 (2/9)"; when num reaches 0 the plain "完成 " is shown.
						if (PicsActivity.mSelectedImages.size()!=0 && canCheckedCount<1) {
							PicsActivity.checkedImgCount.setText("完成 ");
						} else {
							if(num ==0){
								PicsActivity.checkedImgCount.setText("完成 ");
							}else{
								if(canCheckedCount>1){
									PicsActivity.checkedImgCount.setText("完成 (" + num + "/"
											+ canCheckedCount + ")");
								}
							}
						}
					} else
					{
						// 未选择该图片
						if (PicsActivity.mSelectedImages.size() < canCheckedCount){
							// Only reached below the cap; at the cap, multi-pick shows a warning
							// toast, single-pick swaps the picture, and a cap of 0 or less ignores
							// the tap.
							selectedPic=item;
							selectedHolder = helper;
							//多选
							PicsActivity.mSelectedImages.add(mDirPath + "/" + item);
							mSelect.setImageResource(R.drawable.checkbox_passer_checked);
							mImageView.setColorFilter(Color.parseColor("#30000000"));
							num++;
							if (canCheckedCount<1) {
								PicsActivity.checkedImgCount.setText("完成 ");
							} else {
								if(num ==0){
									PicsActivity.checkedImgCount.setText("完成 ");
								}else {
									if(canCheckedCount>1){
										PicsActivity.checkedImgCount.setText("完成 (" + num + "/"
												+ canCheckedCount + ")");
									}
								}
							}
						}else if (canCheckedCount>1){
							Toast.makeText(context, "不能超过" + canCheckedCount + "张", Toast.LENGTH_SHORT).show();
						}else if (canCheckedCount==1){
							//单选：当前 mSelectedImages肯定只有一条
							PicsActivity.mSelectedImages.clear();
							// The loop only checks that the previous pick belongs to this folder's
							// list before resetting its holder's box and tint.
							for (String oldItem : mDatas) {
								if (oldItem.equals(selectedPic)){//上次选中的图片
									((ImageView)selectedHolder.getView(R.id.id_item_select)).setImageResource(R.drawable.chaeckbox_passer_normal);
									((ImageView)selectedHolder.getView(R.id.id_item_image)).setColorFilter(null);
									break;
								}
							}
							mSelect.setImageResource(R.drawable.checkbox_passer_checked);
							mImageView.setColorFilter(Color.parseColor("#30000000"));
							PicsActivity.mSelectedImages.add(mDirPath + "/" + item);
							selectedHolder = helper;
							selectedPic = item;
						}
					}
				}else{
					if(canCheckedCount>1){//可以多选
						//跳转到相机页面进行拍照
						context.mHandler.sendEmptyMessage(111);
					} else {
						//单选：先清空已选的图片
						PicsActivity.mSelectedImages.clear();
						// Redraws the grid so the cleared pictures lose their check marks before
						// the message is sent.
						notifyDataSetChanged();
						context.mHandler.sendEmptyMessage(111);
					}
				}
			}
		});


		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (PicsActivity.mSelectedImages.contains(mDirPath + "/" + item))
		{
			// Re-applies the selected look after the reset above, so a recycled holder shows the
			// right state for this item.
			mSelect.setImageResource(R.drawable.checkbox_passer_checked);
			mImageView.setColorFilter(Color.parseColor("#30000000"));
			if(canCheckedCount>1){
				PicsActivity.checkedImgCount.setText("完成 (" + num + "/" + canCheckedCount + ")");
			}
		}

	}

}
