package com.lanvolio.standalone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.emw.arnix.R;
import app.diagnostics.DisplayInfo;
import com.lanvolio.standalone.view.render.RectAnimation;
import com.lanvolio.standalone.view.render.ThumbData;

import java.util.ArrayList;
import java.util.List;

public class GalleryTableView extends View 
{
	/**
	 * 그리드 뷰의 이벤트 리스너 인터페이스
	 */
	public interface OnGalleryListener
	{
		void onColumnCountChanged(int count);	//핀치 아웃이나 핀치 인으로 열의 갯수가 변경될 때
		void onThumbnailClicked(ThumbData data, int index);//썸네일을 클릭했을 때(편집 모드에서는 호출되지 않는다.)
		void onThumbnailLongPressed(ThumbData data);//썸네일을 롱프레스 했을 때(썸네일이 없다면 data는 null이다.)
	}
	
	/**
	 * 그리드 뷰의 제스쳐 이벤트 리스너(내부 클래스)
	 */
	private class GestureListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e) 
		{
			// A touch that stops an inertial scroll sets flingStopped, so the tap that stopped it
			// is not treated as a click.
			if(scrollVelocity != 0)
			{
				//관성이 적용되고 있던 중에 다시 view 를 터치하면,
				//멈추고, 이후 스크롤이 멈추기 전 까지는 클릭을 하지 않는다.
				//(멈추는 그 동작이 클릭이 아니도록)
				scrollVelocity = 0;
				flingStopped = true;
			}
			else flingStopped = false;
			// Returning false from these callbacks does not consume the event; onTouchEvent always
			// returns true itself.
			return false;
		}
		@Override public void onShowPress(MotionEvent e){}

		@Override
		public boolean onSingleTapUp(MotionEvent e) 
		{
			if(flingStopped) return false;
			
			int index = findThumbnailIndex(e.getX(), e.getY());
			if(index < 0) return false;
			
			ThumbData object = thumbnails.get(index);
			
			if(editMode)//편집 모드이면 썸네일의 선택 상태를 바꾼다.
			{
				if(object != null) object.selected = !object.selected;
			}
			else if(listener != null && !flingStopped)//썸네일을 클릭할 때,
			{
				listener.onThumbnailClicked(object, index);//콜백을 받는 곳에서 처리
			}
			
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			// Scrolling is ignored while pinching or after a long press, so those gestures do not
			// move the list.
			if(!pinching && !longPressed) 
			{
				// Blends the new scroll delta with the previous velocity; two parts new to one
				// part old. Example: velocity 30 and distanceY 12 give (30+12+12)*0.33 = 17.8 px
				// per frame.
				scrollVelocity = (scrollVelocity + distanceY + distanceY) * .33f;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) 
		{
			longPressed = true;
			// The listener is called even when the press is not on a thumbnail, and then data is
			// null.
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);//long press feedback
			
			int index = findThumbnailIndex(e.getX(), e.getY());
			ThumbData object = (index < 0 ? null : thumbnails.get(index));
			if(listener != null) listener.onThumbnailLongPressed(object);
			
			invalidate();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
	}
	
	private OnGalleryListener listener = null;					//이벤트 리스너 객체
	
	private Handler imageHandler = null;						//썸네일 비트맵을 불러오기 위한 핸들러
	private GestureDetector gestureDetector = null;				//제스쳐 이벤트 객체
	
	private ArrayList<RectAnimation> sections = null;			//섹션 객체
	private ArrayList<ThumbData> thumbnails = null;				//썸네일 데이터
	
	private int backgroundColor = 0xff000000;					//배경색
	
	private int viewWidth = 0, viewHeight = 0;					//화면의 크기
	private float scrollDamping = 1;								//터치하지 않을 때 스크롤 속도를 줄여가는 감쇠 배율
	
	private float scrollVelocity = 0;							//스크롤 속도
	private float scrollOffset = 0;								//현재 스크롤 y 위치(px)
	private float contentHeight = 0;							//전체 문서의 높이(px)
	
	private int columnCount = 3;								//열의 갯수
	
	private final static int countTextSize = (int)DisplayInfo.dpToPx(8);	//비디오 썸네일에서 재생시간을 나타내는 텍스트 크기
	private final static float labelMinHeight = DisplayInfo.dpToPx(50);		//비디오 썸네일의 라벨이 출력될 수 있는 최소 크기
	
	private float pinchStartDistance = 0;						//핀치를 시작할 때의 시작 거리
	private float pinchDelta = 0;								//총 핀치 이동거리
	private float pinchSensitivity = .0008f * DisplayInfo.getDensity();	//핀치 제스쳐에 대한 크기별 배율

	private float scrollRatio = 0;								//핀치 인, 아웃 애니메이션 변화 전 스크롤 비율(전체 스크롤에 대한)
	private float maxScrollOffset = 0;							//열이 줄어드는 핀치 애니메이션 중 스크롤 위치에 더해지는 높이 변화량
	private float minScrollOffset = 0;							//열이 늘어나는 핀치 애니메이션 중 스크롤 위치에 쓰이는 높이 변화량
	private float topOverscroll = 0;							//핀치 애니메이션 후 화면 아래 빈 공간을 없애기 위한 스크롤 보정값
	
	private float animStartOffset = -1, animEndOffset = -1;		//스크롤 애니메이션의 시작과 끝 오프셋(px)
	private long animStartTime = -1;							//스크롤 애니메이션의 시작 시간(ms)
	private long animDuration = 0;								//스크롤 애니메이션의 재생 시간(ms)
	
	private float labelBaseline = 0;							//재생시간 텍스트를 그릴 때의 y축 보정값
	private float labelPadding = DisplayInfo.dpToPx(3);			//재생 아이콘과 재생시간 텍스트의 여백
	
	private boolean pinching = false;							//현재 핀치 제스쳐 중인지의 여부
	private boolean editMode = false;							//썸네일이 편집을 위한 상태로 바뀔 때
	private boolean longPressed = false;						//현재 롱프레스 중인지의 여부
	private boolean flingStopped = false;						//fling 을 강제로 멈추는 중인지의 여부
	private boolean touching = false;							//터치 상태의 여부
	
	private TextPaint titlePaint = null;						//제목 Paint
	private TextPaint countPaint = null;						//재생시간 Paint
	private Paint sectionPaint = null;							//구역 배경 Paint
	private Paint imagePaint = null;							//썸네일 비트맵을 그릴 때 사용
	private Rect brokenSrcRect = null;							//깨진 이미지 비트맵 그리기용 src rect
	private Rect thumbSrcRect = null;							//썸네일 비트맵 그리기용 src rect
	private RectF tempRect = null;								//draw 함수에서 사용될 임시 RectF 객체
	
	private Bitmap checkedBitmap = null;						//편집 모드일 때 선택된 항목에 표시될 체크표시 비트맵
	private Bitmap uncheckedBitmap = null;						//보통 편집 모드일 때 기본값으로 표시될 체크표시 비트맵
	private Bitmap playBitmap = null;							//동영상 썸네일의 플레이버튼 모양
	private Bitmap brokenBitmap = null;							//썸네일 비트맵 생성을 실패할 경우 대신 표시될 이미지(깨졌다는 뜻임)
	
	/**
	 * 썸네일 그리드 뷰의 제스쳐 이벤트 리스너를 설정한다.
	 * @param listener
	 */
	public void setOnGalleryListener(OnGalleryListener listener) { this.listener = listener; }
	
	/**
	 * 그리드 뷰의 열 갯수를 설정한다.
	 * @param count 그리드 뷰의 열(column)의 갯수
	 */
	public void setColumnCount(int count)
	{
		columnCount = count;
		if(contentHeight > 0) layoutItems();
	}
	/**
	 * 편집 모드가 설정/해제 되었을 때 호출한다.
	 * 편집 모드가 설정되면 모든 선택이 해제된다.
	 * @param edit 편집 모드 설정여부
	 */
	public void setEditMode(boolean edit)
	{
		editMode = edit;
		if(editMode)
		{
			for(ThumbData o : thumbnails) o.selected = false;
		}
	}
	
	@Override
	public void setBackgroundColor(int color) 
	{
		backgroundColor = color;
		sectionPaint.setColor(backgroundColor);
	}
	
	private void initPaints()
	{
		titlePaint = new TextPaint();
		titlePaint.setColor(0xffffffff);
		titlePaint.setFakeBoldText(true);
		titlePaint.setTextSize(RectAnimation.sizeSmall);
		
		countPaint = new TextPaint();
		countPaint.setColor(0xffffffff);
		countPaint.setTextAlign(Paint.Align.RIGHT);
		countPaint.setTextSize(countTextSize);
		
		sectionPaint = new Paint();
		sectionPaint.setAntiAlias(false);
		sectionPaint.setDither(false);
		sectionPaint.setFilterBitmap(false);
		sectionPaint.setColor(backgroundColor);
		
		//imagePaint는 썸네일과 아이콘 비트맵을 표시할 때 쓴다.
		imagePaint = new Paint();
		imagePaint.setAntiAlias(false);
		imagePaint.setDither(false);
		imagePaint.setFilterBitmap(false);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Attached again after a detach: what the detach released is made again.
		if(imageHandler == null)
		{
			startImageThread();
			gestureDetector = new GestureDetector(getContext(), new GestureListener());
			initPaints();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		
		// The image thread ends once the messages already queued are handled.
		if(imageHandler != null) imageHandler.getLooper().quitSafely();
		imageHandler = null;
		listener = null;
		gestureDetector = null;
		
		titlePaint = null;
		countPaint = null;
		sectionPaint = null;
		imagePaint = null;
		
		clearAll();
	}
	
	/**
	 * 현재 레이아웃을 재계산한다.
	 */
	public void refreshLayout()
	{
		layoutItems();
		updateScrollPosition();
		invalidate();
	}
	
	/**
	 * 리스트에 새로 섹션을 추가한다.
	 * @param sectionName 섹션의 제목
	 */
	public void addSection(String sectionName)
	{
		RectAnimation section = new RectAnimation();
		section.name = sectionName;
		sections.add(section);
	}
	
	/**
	 * 리스트에 새로운 썸네일을 추가한다.
	 * 기존에 등록한 마지막 섹션에 새 썸네일이 들어간다.
	 * @return 썸네일 객체(섹션이 없으면 null)
	 */
	public synchronized ThumbData addThumbnail()
	{
		if(sections.isEmpty()) return null;
		
		ThumbData object = new ThumbData();
		thumbnails.add(object);
		sections.get(sections.size() - 1).items.add(object);
		if(thumbnails.size() == 1) object.endY = RectAnimation.sizeLarge;//첫번째 썸네일의 위치는 제목이 있기 때문에...
		return object;
	}
	public int getThumbnailCount() { return thumbnails.size(); }
	
	/**
	 * 선택된 항목이 하나라도 있는지를 반환한다.
	 * @return 항목이 선택되었으며 true, 선택된 것이 없으면 false
	 */
	public boolean hasSelectedThumbnail()
	{
		for(ThumbData o : thumbnails) if(o.selected) return true;
		return false;
	}
	public List<String> getSelectedList()
	{
		ArrayList<String> path = new ArrayList<String>();
		for(ThumbData o : thumbnails) if(o.selected) path.add(o.filePath);
		return path;
	}
	
	/**
	 * 그리드 뷰에 현재 등록된 모든 값을 지우고 초기화한다.
	 */
	public synchronized void clearAll()
	{
		contentHeight = 0;
		scrollVelocity = 0;
		pinching = false;
		if(sections != null)
		{
			for(RectAnimation o : sections) o.items.clear();
			sections.clear();
		}
		if(thumbnails != null) thumbnails.clear();
	}
	
	private int findThumbnailIndex(float x, float y)
	{
		// Touch coordinates are in view space, while thumbnail rectangles are in content space, so
		// the scroll offset is added first.
		y += scrollOffset;
		for(int i = getFirstThumbIndex(); i < thumbnails.size(); ++i)
		{
			ThumbData object = thumbnails.get(i);
			if(object.getX() < x && x < object.getRight() && object.getY() < y && y < object.getBottom()) return i;
		}
		return -1;
	}
	
	/**
	 * 현재 출력되어야 하는 썸네일의 첫번째 인덱스를 구한다.
	 * @return 출력되어야 할 썸네일중 가장 위에 있는 것의 인덱스
	 */
	private int getFirstThumbIndex()
	{
		// If no thumbnail reaches the current scroll position, this returns 0, so callers start
		// from the top.
		for(int i = 0; i < thumbnails.size(); ++i) if(thumbnails.get(i).getBottom() >= scrollOffset) return i;
		return 0;
	}
	
	/**
	 * 화면 아래로 벗어난 첫번째 썸네일의 인덱스를 구한다.
	 * @return 화면 아래로 벗어난 첫번째 썸네일의 인덱스(없으면 0)
	 */
	private int getLastThumbIndex()
	{
		// When every thumbnail starts above the bottom edge (the end of the list is on screen), the
		// range ends with the last thumbnail.
		for(int i = 0; i < thumbnails.size(); ++i) if(thumbnails.get(i).getY() - scrollOffset >= viewHeight) return i;
		return thumbnails.size();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		
		viewWidth = right - left;
		viewHeight = bottom - top;
		
		layoutItems();
		updateScrollPosition();
	}
	
	private void applyPinchZoom(float distance)
	{
		// Pinch progress is rescaled so the first 0.3 of distance in either direction is a dead
		// zone. Example: distance 0.65 gives (0.65-0.3)/0.7 = 0.5 of the way to the next column
		// count.
		if(contentHeight < 1) return;
		float ratio = 0;
		if(distance > 0)
		{
			if(distance < .3f) return;
			ratio = distance - .3f;
		}
		else
		{
			if(distance > -.3f) return;
			ratio = distance + .3f;
		}
		ratio /= .7f;
		// The scroll offset keeps the same fraction of the content height while that height moves
		// toward the height of the new layout.
		if(ratio > 0) scrollOffset = scrollRatio * (contentHeight + maxScrollOffset * ratio);
		else scrollOffset = scrollRatio * (contentHeight - minScrollOffset * ratio) + topOverscroll * ratio;
		
		int preReqStart = 0, preReqEnd = 0;
		for(int i = 0, index = 0; i < sections.size(); ++i)
		{
			RectAnimation section = sections.get(i);
			section.setScrollProgress(ratio);
			for(ThumbData o : section.items)
			{
				o.setScrollProgress(ratio);
				// Only thumbnails between the title strip and the bottom edge are requested. The
				// index counts items across all sections, so it matches positions in thumbnails.
				if(o.getBottom() <= RectAnimation.sizeLarge) preReqStart = index + 1;
				if(o.getY() < viewHeight) preReqEnd = index + 1;
				++index;//썸네일 리스트에서의 순서를 구분하는데 사용된다.
			}
		}

		//화면에 보이게 될 썸네일 중 아직 로딩되지 않은 것은 로딩을 요청한다.
		for(int i = preReqStart; i < preReqEnd; i++)
		{
			ThumbData data = thumbnails.get(i);
			// The message number is the thumbnail index. handleMessage removes any duplicates
			// queued for that same index.
			if(!data.hasBitmap() && !data.failed) imageHandler.sendEmptyMessage(i);
		}
	}
	
	private void resetScrollAnimation()
	{
		animStartOffset = scrollOffset;
		// The target is the pre-pinch scroll ratio applied to the new content height, less any
		// correction for the empty space at the bottom.
		animEndOffset = scrollRatio * contentHeight - topOverscroll;
		
		animStartTime = -1;
		animDuration = 300L;
		for(RectAnimation section : sections)
		{
			section.duration = 300L;
			section.startTime = -1;
			// When a section's start and end already match, its start is reset to its current
			// position. Otherwise it would animate from a stale point.
			if(section.startTop == section.endTop) section.startTop = section.top;//start와 end가 같으면 변화로 인식하지 않으므로 애니메이션의 기본 시작은 현재 값이 되어야 한다.
		}
		for(ThumbData td : thumbnails)
		{
			td.duration = 300;
			td.startTime = -1;
			if(td.endWidth == td.startWidth)//start와 end의 width 값만 관찰한다.
			{
				td.startX = td.x;
				td.startY = td.y;
				td.startWidth = td.width;
				td.startHeight = td.height;
			}
		}
	}
	
	private void updateScrollPosition()
	{
		if(contentHeight < 1) return;
		
		long now = System.currentTimeMillis();
		for(int i = 0; i < sections.size(); ++i)//애니메이션 업데이트
		{
			RectAnimation section = sections.get(i);
			section.updateAnimation(now);
		
			for(ThumbData o : section.items) o.updateAnimation(now);
		}
		// animDuration is set to -1 when the animation ends, so manual scrolling resumes in the
		// else branch.
		if(animDuration > 0)//스크롤 애니메이션 연산
		{
			if(animStartTime < 0)
			{
				//첫 프레임에서는 시작 시간만 기록한다.
				animStartTime = now;
				// The first frame only records the start time and skips the bitmap window update.
				return;
			}
			long diff = now - animStartTime;
			if(animDuration < diff)
			{
				animDuration = -1;
				scrollOffset = animEndOffset;
			}
			else
			{
				float animOffset = (float)diff / (float)animDuration;
				scrollOffset = animStartOffset + (animEndOffset - animStartOffset) * animOffset;
			}
		}
		else
		{
			float offset = scrollOffset + scrollVelocity;
			// The bottom limit is applied before the top limit. When the content is shorter than
			// the view, the offset ends up at 0.
			if((offset) > contentHeight - viewHeight)
			{
				offset = contentHeight - viewHeight;
				scrollVelocity = 0;
			}
			
			if((offset) < 0)//0 미만의 값이 될 것 같으면
			{
				offset = 0;
				scrollVelocity = 0;
			}

			scrollOffset = offset;
		}
		
		// Bitmaps are kept for 100 thumbnails on either side of the visible range. Those outside
		// it are released, and their pending loads are cancelled.
		int start = getFirstThumbIndex() - 100;
		int end = getLastThumbIndex() + 100;
		if(start < 0) start = 0;
		if(end >= thumbnails.size()) end = thumbnails.size();
		
		for(int i = 0; i < start; i++)
		{
			imageHandler.removeMessages(i);
			thumbnails.get(i).releaseBitmap();
		}
		
		for(int i = start; i < end; i++)//현재 화면 근처에 있는 만큼...
		{
			ThumbData od = thumbnails.get(i);
			if(!od.hasBitmap() && !od.failed) imageHandler.sendEmptyMessage(i);
		}
		
		for(int i = end; i < thumbnails.size(); i++)
		{
			imageHandler.removeMessages(i);
			thumbnails.get(i).releaseBitmap();
		}
		
		// scrollDamping drops by 0.001 per frame after the finger lifts and is restored to 1 on touch
		// down. Because velocity is multiplied by it every frame, deceleration grows over time.
		scrollVelocity *= scrollDamping;
		if(!touching)
		{
			scrollDamping -= .001f;
			if(scrollDamping < 0) scrollDamping = 0;//0~1 사이 값을 유지해야 한다.
		}
		
		// Velocity below one pixel per frame is cut to zero, so the fling ends and onDown no
		// longer sees a moving list.
		if(-1 < scrollVelocity && scrollVelocity < 1) scrollVelocity = 0;
	}
	
	/**
	 * 그리드 뷰 객체를 그린다. 이 부분에서 최대한 빠르게 처리하게끔 신경써야 한다.
	 * 시간이 걸리는 작업은 화면 관련한 것 말고는 절대 넣지 않도록 한다.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// pinchStartDistance is 0 whenever no pinch is running. During a pinch, applyPinchZoom
		// sets the positions directly.
		if(pinchStartDistance == 0) updateScrollPosition();	//핀치 상태에선 그리기만 하고 스크롤하지 않는다
		
		canvas.drawColor(backgroundColor);//배경 그리기
		if(contentHeight < 1) return;
		if(sections.isEmpty()) return;
		
		int index = getFirstThumbIndex();//첫번째 썸네일
		while(index < thumbnails.size())
		{
			ThumbData thumbnail = thumbnails.get(index);
			thumbnail.fillRect(tempRect, -scrollOffset);			
			// Thumbnails are ordered by y, so drawing stops at the first one below the view.
			if(tempRect.top > viewHeight) break;
			
			if(thumbnail.failed) canvas.drawBitmap(brokenBitmap, brokenSrcRect, tempRect, imagePaint);//썸네일 비트맵 생성에 실패했을 때,
			else if(thumbnail.hasBitmap()) canvas.drawBitmap(thumbnail.bitmap, thumbSrcRect, tempRect, imagePaint);//썸네일 비트맵 그리기
			
			if(editMode)
			{
				Bitmap checkBoxBitmap = (thumbnail.selected ? checkedBitmap : uncheckedBitmap);
				canvas.drawBitmap(checkBoxBitmap, tempRect.left, tempRect.top, imagePaint);
			}
			
			//비디오 썸네일의 특수 그리기 구역
			if(thumbnail.durationText != null)
			{
				if(thumbnail.width > labelMinHeight || !editMode)//편집 모드에서는 썸네일이 너무 작지 않을 때만 출력한다
					canvas.drawBitmap(playBitmap, tempRect.left + labelPadding, tempRect.bottom - playBitmap.getHeight(), imagePaint);
				
				//countPaint설정이 RIGHT alignment라서 x가 right edge가 되어야 한다.
				if(thumbnail.width > labelMinHeight) canvas.drawText(thumbnail.durationText, tempRect.right - labelPadding, tempRect.bottom - labelBaseline, countPaint);
			}
			++index;
		}
		
		//섹션 제목은 아래 섹션부터 거꾸로 그린다. 화면 위로 벗어난 섹션의 제목은 상단에 고정된다.
		float prevY = viewHeight * 2.0f;
		// Sections are drawn from the bottom up, so prevY holds the top of the title drawn below
		// the current one. A title pushed above the top is pinned at 0, and setting i to 0 ends
		// the loop after it.
		for(int i = sections.size() - 1; i > -1; --i)
		{
			RectAnimation section = sections.get(i);
			section.fillRect(tempRect, -scrollOffset);//섹션의 좌표값을 gridView 좌표값으로 변환
			
			if(tempRect.top > viewHeight) continue;//화면 아래에 있는 섹션은 그리지 않는다
			if(tempRect.top < 0)
			{
				tempRect.top = 0;
				tempRect.bottom = section.height;
				i = 0;	//이 섹션을 마지막으로 루프를 끝낸다.
			}
			if(tempRect.bottom > prevY)//바로 아래 섹션의 제목과 겹치면 그 위로 밀어 올린다.
			{
				tempRect.bottom = prevY;
				tempRect.top = prevY - section.height;
			}
			prevY = tempRect.top;
			canvas.drawRect(tempRect, sectionPaint);
			canvas.drawText(section.name, tempRect.left + RectAnimation.sizeOffset, tempRect.top + RectAnimation.sizeOffset + RectAnimation.sizeSmall, titlePaint);
		}
		
		// Calling invalidate unconditionally keeps frames coming, so animations and inertia
		// advance without any new input.
		invalidate();
	}
	
	/**
	 * 그리드 뷰에 추가된 섹션과 썸네일의 목표 위치와 크기를 다시 계산한다.
	 * 애니메이션 중이 아닌 항목은 즉시 목표 위치로 이동한다.
	 */
	private void layoutItems()
	{
		if(sections.isEmpty() || thumbnails.isEmpty())
		{
			scrollOffset = 0;
			contentHeight = 0;
			return;
		}
		scrollVelocity = 0;
		
		// Cells use a 16:9 ratio. Example: a 1080 px width with 3 columns gives 360 x 202.5 px
		// cells.
		float cellWidth = (float)viewWidth / columnCount;
		float cellHeight = cellWidth * 9 / 16 ;
		
		float sectionY = 0;

		for(int i = 0; i < sections.size(); ++i)
		{
			RectAnimation section = sections.get(i);
			section.startLeft = section.left;//현재 위치 저장
			section.startTop = section.top;
			section.startRight = viewWidth;
			section.startHeight = RectAnimation.sizeLarge;
			section.endLeft = 0;//목표 위치 저장
			section.endTop = sectionY;
			section.endRight = viewWidth;
			section.endHeight = RectAnimation.sizeLarge;
			// A negative duration marks an item that is not animating, so it is moved to its
			// target at once.
			if(section.duration < 0)//섹션에 대한 애니메이션이 동작하지 않을 때는 그냥 즉각 이동시켜버린다.
			{
				section.left = 0;
				section.top = sectionY;
				section.right = viewWidth;
				section.height = RectAnimation.sizeLarge;
			}
			
			sectionY += RectAnimation.sizeLarge;
			float itemX = 0;
			int count = 0;
			for(ThumbData o : section.items)
			{
				if(count >= columnCount)
				{
					itemX = 0;
					sectionY += cellHeight;
					count = 0;
				}
				
				o.startX = o.x;//현재 위치 저장
				o.startY = o.y;
				o.startWidth = o.width;
				o.startHeight = o.height;
				o.endX = itemX;//목표 위치 저장
				o.endY = sectionY;
				o.endWidth = cellWidth;
				o.endHeight = cellHeight;
				if(o.duration < 0)//아이템에 대한 애니메이션이 동작 하지 않을 때는 즉각 이동시킨다.
				{
					o.x = itemX;
					o.y = sectionY;
					o.width = cellWidth;
					o.height = cellHeight;
				}
				++count;
				itemX += cellWidth;
			}

			// After each section the y position skips one cell row plus a title height. The last
			// title height is removed from the total below.
			sectionY += RectAnimation.sizeLarge + cellHeight;
		}
		
		// This uses the old contentHeight, so it must run before contentHeight is recomputed.
		animStartOffset = contentHeight * scrollRatio;//이전 문서 높이 기준의 스크롤 위치
		contentHeight = (float)Math.ceil(sectionY - RectAnimation.sizeLarge);
	}
	
	/**
	 * 열이 하나 줄었을 때와 하나 늘었을 때의 각 아이템 좌표값과 크기를 미리 계산하되, 애니메이션은 시작하지 않는다.
	 * 핀치 애니메이션의 처리 시간을 최대한 줄이기 위해 핀치 시작 시 연산을 하고, 그 값을 향해서 애니메이션 한다.
	 */
	private void computeLayoutMetrics()
	{
		if(contentHeight < 1) return;

		//핀치가 시작되는 부분의 위치를 저장한다.
		scrollRatio = scrollOffset / contentHeight;//원래 scroll 위치 비율
		
		// Layouts are precomputed for one column fewer (forward) and one more (back), limited to
		// the range 1 to 6. The 0.5625 factor is the same 16:9 ratio used in layoutItems.
		int startColumnCount = (columnCount > 1 ? columnCount - 1 : columnCount);
		float startCellWidth = (float)viewWidth / startColumnCount;
		float startCellHeight = startCellWidth * .5625f;
		float y0 = RectAnimation.sizeLarge;
		
		int endColumnCount = (columnCount < 6 ? columnCount + 1 : columnCount);
		float endCellWidth = (float)viewWidth / endColumnCount;
		float endCellHeight = .5625f * endCellWidth;
		float y1 = RectAnimation.sizeLarge;
		float startY = 0, endY = 0;	//열 갯수별 전체 문서의 높이
		int index = 0;//전체 썸네일 리스트에서의 인덱스
		for(int i = 0; i < sections.size(); ++i)
		{
			RectAnimation section = sections.get(i);
			//섹션에 대한 초기값을 저장해둔다.
			section.startLeft = section.left;
			section.startTop = section.top;
			section.startRight = section.right;
			section.startHeight = section.height;
			section.scrollDownTop = y0 - RectAnimation.sizeLarge;
			section.scrollUpTop = y1 - RectAnimation.sizeLarge;
			float startItemY = startY + RectAnimation.sizeLarge;
			float endItemY = endY + RectAnimation.sizeLarge;
			int startCount = 0, endCount = 0;	//각 섹션안에서의 연산 단위
			float startItemX = 0, endItemX = 0;
			for(int j = 0; j < section.items.size(); ++j, ++index)
			{
				if(startCount >= startColumnCount)
				{
					y0 += startCellHeight;
					startItemY += startCellHeight;
					startItemX = 0;
					startCount = 0;
				}
				if(endCount >= endColumnCount)
				{
					y1 += endCellHeight;
					endItemY += endCellHeight;
					endItemX = 0;
					endCount = 0;
				}
				ThumbData o = thumbnails.get(index);
				o.startX = o.x;
				o.startY = o.y;
				o.startWidth = o.width;
				o.startHeight = o.height;
				o.forwardX = startItemX;
				o.forwardY = y0;
				o.forwardWidth = startCellWidth;
				o.forwardHeight = startCellHeight;
				o.backX = endItemX;
				o.backY = y1;
				o.backWidth = endCellWidth;
				o.backHeight = endCellHeight;
				++startCount;
				++endCount;
				startItemX += startCellWidth;
				endItemX += endCellWidth;
			}
			y0 += RectAnimation.sizeLarge + startCellHeight + RectAnimation.sizeLarge;
			y1 += RectAnimation.sizeLarge + endCellHeight + RectAnimation.sizeLarge;
			startY = startItemY + (RectAnimation.sizeLarge + startCellHeight);
			endY = endItemY + (RectAnimation.sizeLarge + endCellHeight);
		}
		float endContentHeight = endY - RectAnimation.sizeLarge;
		
		// These are the height differences between the current content and the two candidate
		// layouts. applyPinchZoom scales them by the pinch progress.
		maxScrollOffset = startY - RectAnimation.sizeLarge - contentHeight;
		minScrollOffset = endContentHeight - contentHeight;
		
		float topScrollY = endContentHeight - scrollRatio * endContentHeight;
		// If the smaller layout would leave empty space below the last row at the current ratio,
		// topOverscroll holds how far to shift up to fill it.
		if(topScrollY < viewHeight)
		{
			topOverscroll = viewHeight - topScrollY;
			if(endContentHeight < viewHeight) topOverscroll -= viewHeight - endContentHeight;
		}
		else topOverscroll = 0;
	}

	private void handlePinch(MotionEvent e)
	{
		// This reads only the first two pointers; a third finger is ignored.
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		float distance = (float)Math.sqrt(x * x + y * y);
		
		if(pinchStartDistance == 0)
		{
			pinchStartDistance = distance;//입력
			pinchDelta = 0;
			computeLayoutMetrics();
		}
		else
		{
			//현재 열의 갯수에 따라 핀치 감도를 조절한다.
			float ratio = (columnCount + (pinchDelta > 0 ? -1 : 1)) / 6.0f * .8f + .4f;
			ratio = (ratio > 1 ? 1 : ratio);
			pinchDelta = (distance - pinchStartDistance) * pinchSensitivity * ratio;

			applyPinchZoom(pinchDelta);
		}
		
		// Passing plus or minus 1 changes the column count mid-gesture. Setting pinchStartDistance
		// to 0 makes the next move start a new pinch from the new layout, and clearing pinchDelta
		// keeps the release from changing the count once more.
		if(pinchDelta > 1 && columnCount > 1)//delta 가 1을 넘으면 열의 갯수를 하나 줄인다(확대)
		{
			pinchStartDistance = 0;
			pinchDelta = 0;
			--columnCount;
			layoutItems();
			
			if(listener != null)  listener.onColumnCountChanged(columnCount);
		}
		else if(pinchDelta < -1 && columnCount < 6)//delta 가 -1 미만이면 열의 갯수를 하나 증가 시킨다(축소).
		{
			pinchStartDistance = 0;
			pinchDelta = 0;
			++columnCount;
			layoutItems();
			
			if(listener != null) listener.onColumnCountChanged(columnCount);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		// The masked action drops the pointer index, so every finger's POINTER_DOWN and POINTER_UP
		// match.
		switch(e.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			if(e.getPointerCount() > 1) 
			{
				pinching = true;
				handlePinch(e);
			}
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if(e.getPointerCount() > 1)
			{
				pinching = true;
				pinchStartDistance = 0;
			}
			else pinching = false;
			touching = true;
			scrollDamping = 1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if(pinching)
			{
				//pinchDelta 값에 따라 애니메이션의 목적지를 결정한다.
				if(pinchDelta < -.5f)//열 갯수 증가(축소)
				{
					if(columnCount < 6) ++columnCount;
					if(listener != null) listener.onColumnCountChanged(columnCount);
					layoutItems();
				}
				else if(pinchDelta > .5f)//열 갯수 감소(확대)
				{
					if(columnCount > 1) --columnCount;
					if(listener != null) listener.onColumnCountChanged(columnCount);
					topOverscroll = 0;
					layoutItems();
				}
				else topOverscroll = 0;//갯수를 바꾸지 않을 때는 원래 스크롤 위치로 돌아간다.
				
				//애니메이션 재설정
				resetScrollAnimation();	
				pinchStartDistance = 0;
				pinchDelta = 0;
			}
			pinching = false;
			longPressed = false;
			touching = false;
			break;
		}
		gestureDetector.onTouchEvent(e);
		invalidate();
		
		return true;
	}
	
	public GalleryTableView(Context context) 
	{
		super(context);
		initView();
	}
	
	public GalleryTableView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}
	
	public GalleryTableView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}
	
	private void startImageThread()
	{
		HandlerThread handlerThread = new HandlerThread("image_thread");
		handlerThread.start();
		
		imageHandler = new Handler(handlerThread.getLooper(), new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg) 
			{
				// This runs on the image thread. The null checks cover a view that has been
				// detached.
				if(imageHandler == null) return true;
				if(thumbnails == null) return true;
				
				imageHandler.removeMessages(msg.what);
				
				int what = msg.what;
				ThumbData od;
				// Indexes queued before the list was cleared may now be out of range, so they are
				// skipped. The list is read under the lock that adding and clearing take.
				synchronized(GalleryTableView.this)
				{
					if(what >= thumbnails.size()) return false;
					
					od = thumbnails.get(what);
				}

				od.loadThumbnail(getContext());
				
				return false;
			}
		});
	}
	
	private void initView()
	{
		startImageThread();
		setFocusable(false);
		
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		sections = new ArrayList<RectAnimation>();
		
		thumbnails = new ArrayList<ThumbData>();
		
		initPaints();
		
		checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_sel);
		uncheckedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_idle);
		playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_play);
		brokenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.broken_image);
		
		brokenSrcRect = new Rect(0, 0, brokenBitmap.getWidth(), brokenBitmap.getHeight());
		
		//썸네일 비트맵은 480x270 영역을 그린다.
		thumbSrcRect = new Rect(0, 0, 480, 270);
		
		//그리기 좌표를 채워 쓸 임시 RectF
		tempRect = new RectF();
		
		// This vertically centres the duration text against the play icon, which is drawn flush
		// with the bottom.
		labelBaseline = countPaint.descent() + (playBitmap.getHeight() - countTextSize) * .5f;
	}

}
