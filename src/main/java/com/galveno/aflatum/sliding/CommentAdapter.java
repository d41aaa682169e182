package com.galveno.aflatum.sliding;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.FileCommentInfo;

import java.util.List;

import ru.pelvomex.utils.Utils;

/**
 * Абстракиця адаптера для комментариев к файлу.
 */
public class CommentAdapter {
	
	/**
	 * Receives the index of the tapped mark within the full comment list.
	 */
	interface ICallback {
		void onClick(int pos);
	}
	
	/** Контекст приложения для созадния View в ImageView. */
	private Context mContext;
	
	/** Фрэйм в который добавляются метки. */
	private ViewGroup mFrame;

	/** Список комментариев. */
	private List<FileCommentInfo> mCommentList;
	
	/** Мастирца для позиционирования меток на изображении. */
	private Matrix mImageMatrix;
	
	/** Позиция выбранного комментария. */
	private int mSelectPos = 0;
	
	/** Калбэк. */
	private ICallback mCallback;
	
	/**
	 * Конструктор.
	 * @param context контекст для создания View
	 * @param frame фрэйм для размещения меток
	 */
	public CommentAdapter(Context context, ViewGroup frame) {
		super();
		
		mContext = context;
		mFrame = frame;
	}
	
	public void setCallback(ICallback callback) {
		mCallback = callback;
	}
	
	/** 
	 * @param commentList список комментариев
	 */
	public void setCommentList(List<FileCommentInfo> commentList) {
		mCommentList = commentList;
	}
	
	/** @return the mCommentList */
	public List<FileCommentInfo> getCommentList() {
		return mCommentList;
	}
	
	/** @return true если список комментариев пуст */
	public boolean isCommentListEmpty() {
		return mCommentList == null || mCommentList.size() == 0;
	}
	
	/** Показывает комментарии. */
	private void showComments(int selectIndex) {
		// Indexes count every comment, so a mark's tag matches its list position even though only
		// root comments, those with parentId 0, are drawn.
		if (mCommentList == null || mCommentList.size() <= 0) {
			return ;
		}
		
		// Вычисляем масштаб и смещение изображения.
		float scale = Utils.getScaleValue(mImageMatrix);
		PointF translate = Utils.getTranslateValue(mImageMatrix);
		
		int i = 0;
		for (FileCommentInfo comment : mCommentList) {
			// Выбираем только корневые комменты
			if (comment.parentId == 0) {
				// Image coordinates map to frame coordinates as axis*scale + translate. For
				// example, xAxis 100, scale 2 and translate.x 30 give 230.
				drawCircle(i, i == selectIndex, 
						comment.xAxis * scale + translate.x, 
						comment.yAxis * scale + translate.y);
			}
			i++;
		}
	}
	
	/**
	 * Рисует выбранную метку нового комментария, не добавляя
	 * его в список комментариев.
	 * @param x координата X метки
	 * @param y координата Y метки
	 */
	public void createComment(float x, float y) {
		// The new mark's index is one past the last comment, so its tag does not clash with
		// existing marks.
		int newCommentIndex = mCommentList != null ? mCommentList.size() : 0;
		drawCircle(newCommentIndex, true, x, y);
	}

	/**
	 * Обновляет информацию о комментарии.
	 * @param commentId идентификатор комментария
	 * @param x обновление координаты Х
	 * @param y обновление координаты Y
	 */
	public void updateComment(final int commentId, final float x, final float y) {
		if (mCommentList == null || mCommentList.size() <= 0) {
			return ;
		}
		
		// Цикл для обновления позиции метки
		for (FileCommentInfo comment : mCommentList) {
			// Only the first comment with a matching id is moved.
			if (comment.id == commentId) {
				comment.xAxis = x;
				comment.yAxis = y;
				break;
			}
		}
	}
	
	/**
	 * Удаляет метки из фрейма, оставляя первый дочерний элемент.
	 */
	public void removeComments() {
		// Child 0 of the frame is not a mark and is always kept.
		if (mFrame.getChildCount() > 1) {
			mFrame.removeViews(1, mFrame.getChildCount() - 1);
		}
	}
	
	/**
	 * Перерисовывает метки комментариев на изображении.
	 * @param imageMatrix текущая марица для изображения
	 */
	public void update(Matrix imageMatrix) {
		removeComments();
		
		// Passing null reuses the last matrix; the mark click handler depends on this.
		if (imageMatrix != null) {
			mImageMatrix = imageMatrix;
		}
		
		showComments(mSelectPos);
	}
	
	public void setSelected(int pos) {
		mSelectPos = pos;
	}
	
	/**
	 * Рисует кругляш.
	 * @param isSelect если true, рисует выбранный кругляш
	 * @param x X центра метки
	 * @param y Y центра метки
	 * @return view метки
	 */
	private View drawCircle(int pos, boolean isSelect, float x, float y) {
		final View circle = new View(mContext);
		
		if (isSelect) {
			circle.setBackgroundResource(R.drawable.comment_new_circle);
		} else {
			circle.setBackgroundResource(R.drawable.comment_circle);
		}

		circle.setTag(pos);
		circle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				
				mSelectPos = pos;
				// All marks are redrawn with the new selection before the callback runs.
				update(null);
				
				if (mCallback != null) {
					mCallback.onClick(pos);
				}
			}
		});
		
		// Marks are 40dp squares shifted by half their size so that (x, y) is the centre. At
		// density 2, r is 80 px and the shift is 40.
		final int r = Utils.dipToPix(40, mContext);
		final int rw = r / 2;
		
		mFrame.addView(circle, r, r);
		circle.setX(x - rw);
		circle.setY(y - rw);
		
		return circle;
	}

}
