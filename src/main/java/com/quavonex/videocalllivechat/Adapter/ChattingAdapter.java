/*
 * Renders a list of ChatContent messages as chat bubbles, choosing each row's layout from whether
 * the message was received and from its type code. getView reuses inflated rows through
 * ChatItemHolder and hides every optional view. It then calls setDateAnchor, setChatView and one
 * content setter, and calls setClockView last. setClockView's helper setClockOption compares the
 * row with its neighbours to decide whether the clock, the name and a bottom gap appear. Long
 * presses and image taps are reported to a ChatItemListener, which setChatItemListener must supply
 * before any row is touched.
 */
package com.quavonex.videocalllivechat.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChattingAdapter extends ArrayAdapter<ChatContent> {

    private final String TAG = "ChattingAdapter";

    /**
     * Holds the views of one inflated row so a recycled row skips findViewById. imageWidth and
     * imageHeight keep the image size from the layout file, because setImageContentView overwrites
     * the image's layout params for each message.
     */
    private class ChatItemHolder {
        RelativeLayout chatContainer;    //채팅 콘테이너

        TextView dateAnchorText;        //날짜 표시 뷰
        RelativeLayout chatMsgContainer;
        TextView translateView;
        TextView nameView;              //채팅 아이템 이름 뷰
        TextView chatView;              //채팅 내용 뷰
        TextView clockView;             //채팅 시간뷰
        ImageView imageContentView;   //채팅 이미지 뷰
        ImageView chatImageView;
        TextView fileContentView;   //채팅 파일 뷰
        int imageWidth;
        int imageHeight;

    }

    /**
     * Written once into each newly inflated row, so every row carries the same name text; only its
     * visibility is decided per row.
     */
    private final String userName;     //채팅 대화명
    private ChatItemListener mChatItemListener;


    /**
     * The resource id goes only to ArrayAdapter; getView always inflates item_chat_container
     * instead.
     */
    public ChattingAdapter(Context context, String _userName, int _textViewResourceId) {
        super(context, _textViewResourceId);
        this.userName = _userName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatItemHolder holder;

        // A row is inflated only when there is none to recycle. The holder is stored as the row's
        // tag so the else branch can fetch it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_container, parent, false);
            holder = new ChatItemHolder();

            holder.dateAnchorText = (TextView) convertView.findViewById(R.id.date_anchor_text);
            holder.nameView = (TextView) convertView.findViewById(R.id.chat_item_name);
            holder.chatView = (TextView) convertView.findViewById(R.id.chat_content_msg);
            holder.chatImageView = (ImageView) convertView.findViewById(R.id.chat_content_chat_image);
            holder.chatMsgContainer = (RelativeLayout) convertView.findViewById(R.id.chat_content_msg_container);
            holder.translateView = (TextView) convertView.findViewById(R.id.chat_translated_msg);
            holder.clockView = (TextView) convertView.findViewById(R.id.chat_item_clock);
            holder.chatContainer = (RelativeLayout) convertView.findViewById(R.id.chat_item_text_container);
            holder.imageContentView = (ImageView) convertView.findViewById(R.id.chat_content_image);
            holder.fileContentView = (TextView) convertView.findViewById(R.id.chat_content_file);
            // Read before any message changes the params, so this is the layout's own size, later
            // restored for images whose file is missing.
            holder.imageWidth = holder.imageContentView.getLayoutParams().width;
            holder.imageHeight = holder.imageContentView.getLayoutParams().height;
            holder.nameView.setText(userName);

            convertView.setTag(holder);
        } else {
            holder = (ChatItemHolder) convertView.getTag();
        }
        //받은 메시지 여부
        boolean recved = getItem(position).isRecved();
        // The cast requires the inflated root of item_chat_container to be a LinearLayout.
        LinearLayout layout = (LinearLayout) convertView;
        String date = getItem(position).getTime();
        // The time is expected as "yyyy-MM-dd HH:mm:ss". Cutting at the last space keeps only the
        // yyyy-MM-dd part, and a time with no space makes substring throw.
        holder.dateAnchorText.setText(date.substring(0, date.lastIndexOf(" ")));
        if (recved) {
            //받은 메시지일경우 왼쪽 정렬
            layout.setGravity(Gravity.START);
        } else {    //자신의 메시지일 경우 오른쪽 정렬
            layout.setGravity(Gravity.END);
        }

        int type = getItem(position).getType();
        // A recycled row still shows whatever its previous message needed, so every optional view
        // is hidden here and only the branch below shows what this type uses.
        holder.chatView.setVisibility(View.GONE);
        holder.fileContentView.setVisibility(View.GONE);
        holder.imageContentView.setVisibility(View.GONE);
        holder.chatImageView.setVisibility(View.GONE);
        holder.translateView.setVisibility(View.GONE);

        setDateAnchor(holder, position);
        // setChatView sets the name visibility, but setClockView runs later and its setClockOption
        // decides the final value.
        setChatView(holder, recved);

        try {
            // Keeps only hours and minutes, so a stored time ending in 13:45:10 shows 13:45. If
            // parsing fails, the exception is only printed and the clock keeps its earlier text.
            SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = timeSdf.format(sdf.parse(getItem(position).getTime()));
            holder.clockView.setText(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.chatMsgContainer.setVisibility(View.VISIBLE);
        // Clears any tap handler left by an earlier image row; only setImageContentView installs a
        // new one.
        holder.chatContainer.setOnClickListener(null);

        // Type codes other than 10, 11, 14, 15, 16 and 17 leave every content view hidden, so such
        // rows show only the empty bubble, clock and date anchor.
        if (type == 10) {   //텍스트 메시지
            holder.chatView.setVisibility(View.VISIBLE);
            setMessageView(holder, position);

        } else if (type == 14) {   //파일
            holder.fileContentView.setVisibility(View.VISIBLE);
            setFileContentView(holder, position);

        } else if (type == 11) {   //이미지
            holder.chatMsgContainer.setVisibility(View.GONE);
            holder.imageContentView.setVisibility(View.VISIBLE);
            setImageContentView(holder, position);

        } else if (type == 15) {
            // Types 15, 16 and 17 show the message through setMessageView with an icon beside it:
            // icon_call_o for 15 and 17, icon_call_x for 16.
            setMessageView(holder, position);
            holder.chatImageView.setImageResource(R.drawable.icon_call_o);
            holder.chatImageView.setVisibility(View.VISIBLE);

        } else if (type == 16) {
            setMessageView(holder, position);
            holder.chatImageView.setImageResource(R.drawable.icon_call_x);
            holder.chatImageView.setVisibility(View.VISIBLE);

        } else if (type == 17) {
            setMessageView(holder, position);
            String msg = getItem(position).getMsg();
            holder.chatImageView.setImageResource(R.drawable.icon_call_o);
            holder.chatImageView.setVisibility(View.VISIBLE);
            // Replaces the text that setMessageView chose, so type 17 always shows the raw
            // message, even one containing the translation separator.
            holder.chatView.setText(msg);
            holder.chatView.setVisibility(View.VISIBLE);

        }

        setClockView(holder, position, recved);

        // A new handler is installed on every bind with the current position, so a long press
        // reports the message now shown rather than the one the view was built for.
        // mChatItemListener must already be set.
        holder.chatContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mChatItemListener.onDelete(position);
                return true;
            }
        });
        return convertView;
    }

    /**
     * Shows the date header above the first row. For other rows, it shows the header only when
     * Utils.calcDiffDayGMT returns a nonzero count between the previous and current timestamps,
     * and hides it otherwise.
     */
    private void setDateAnchor(ChatItemHolder holder, int position) {
        if (position == 0) {
            ((LinearLayout) holder.dateAnchorText.getParent()).setVisibility(View.VISIBLE);
        } else {
            long diffDays = Utils.calcDiffDayGMT("yyyy-MM-dd HH:mm:ss", getItem(position - 1).getTime(), getItem(position).getTime());
            LinearLayout linearLayout = ((LinearLayout) holder.dateAnchorText.getParent());
            if (diffDays != 0) {
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setChatView(ChatItemHolder holder, boolean recved) {
        RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams) holder.chatContainer.getLayoutParams();
        // Params are reused across recycled rows, so both alignment rules are removed before one
        // is added; otherwise a row that changed sides would keep both.
        relativeParam.removeRule(RelativeLayout.ALIGN_PARENT_START);
        relativeParam.removeRule(RelativeLayout.ALIGN_PARENT_END);
        if (recved) {    //받은 메시지인 경우
            relativeParam.addRule(RelativeLayout.ALIGN_PARENT_START);
            holder.nameView.setVisibility(View.VISIBLE);
        } else {
            relativeParam.addRule(RelativeLayout.ALIGN_PARENT_END);
            holder.nameView.setVisibility(View.GONE);
        }
        holder.chatContainer.setLayoutParams(relativeParam);
    }

    /**
     * Places the clock beside the bubble on its inner side: after the container for received
     * messages and before it for own messages.
     */
    private void setClockView(ChatItemHolder holder, int position, boolean recved) {
        RelativeLayout.LayoutParams clockParam = (RelativeLayout.LayoutParams) holder.clockView.getLayoutParams();
        clockParam.removeRule(RelativeLayout.END_OF);
        clockParam.removeRule(RelativeLayout.START_OF);
        if (recved) {    //받은 메시지인 경우
            clockParam.addRule(RelativeLayout.END_OF, R.id.chat_item_text_container);
        } else {
            clockParam.addRule(RelativeLayout.START_OF, R.id.chat_item_text_container);
        }
        holder.clockView.setLayoutParams(clockParam);
        setClockOption(holder, position);
    }

    /**
     * Decides from the neighbouring rows whether this row shows its clock, its name and a 50 pixel
     * bottom margin that separates groups. Margin, clock and name are first reset because the row
     * may be recycled. Neighbours count as the same sender when isSameUser matches them, and as
     * apart in time when Utils.isDiffMin returns true. The last-row check runs first, which
     * guarantees that position + 1 exists in the later branches.
     */
    private void setClockOption(ChatItemHolder holder, int position) {
        RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) holder.chatContainer.getLayoutParams();
        relativeLayout.setMargins(0, 0, 0, 0);
        holder.chatContainer.setLayoutParams(relativeLayout);
        holder.clockView.setVisibility(View.GONE);
        holder.nameView.setVisibility(View.GONE);

        ChatContent curItem = getItem(position);
        // The last row always shows its clock. A received last row shows the name unless the
        // previous row is on the same side and isDiffMin returns false. A one-message list takes
        // this branch at position 0, and its name shows when received.
        if ((position + 1) == getCount()) {  //마지막 메시지 처리
            holder.clockView.setVisibility(View.VISIBLE);
            if (curItem.isRecved()) {
                if (position != 0) {
                    ChatContent prevItem = getItem(position - 1);
                    if (isSameUser(curItem, prevItem)) {
                        if(Utils.isDiffMin(getItem(position - 1).getTime(), curItem.getTime())) {
                            holder.nameView.setVisibility(View.VISIBLE);
                        } else {
                            holder.nameView.setVisibility(View.GONE);
                        }
                        return;
                    }
                }
                holder.nameView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // For a first row with a following row, the clock and margin appear if the next row is on
        // the other side, or on the same side but isDiffMin is true; otherwise the clock stays
        // hidden. A received first row always shows the name.
        if (position == 0) {  //첫 메시지 처리
            ChatContent nextItem = getItem(position + 1);
            boolean diffMinutes = Utils.isDiffMin(curItem.getTime(), nextItem.getTime());
            if (!isSameUser(curItem, nextItem)) {
                holder.clockView.setVisibility(View.VISIBLE);
                if (curItem.isRecved()) {
                    holder.nameView.setVisibility(View.VISIBLE);
                }
                relativeLayout.setMargins(0, 0, 0, 50);
                holder.chatContainer.setLayoutParams(relativeLayout);
            } else {
                if (!diffMinutes) {
                    holder.clockView.setVisibility(View.GONE);
                    if (curItem.isRecved()) {
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.clockView.setVisibility(View.VISIBLE);
                    if (curItem.isRecved()) {
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                    relativeLayout.setMargins(0, 0, 0, 50);
                    holder.chatContainer.setLayoutParams(relativeLayout);
                }
            }
        } else //중간 메시지 처리
        {
            ChatContent nextItem = getItem(position + 1);
            ChatContent prevItem = getItem(position - 1);

            // isSameNextUser compares with the previous row and isSameBeforeUser with the next
            // one. The case notes below refer to the rows themselves.
            boolean isSameNextUser = isSameUser(prevItem, curItem);
            boolean isSameBeforeUser = isSameUser(nextItem, curItem);

            boolean diffNextMin = Utils.isDiffMin(curItem.getTime(), nextItem.getTime());
            boolean diffPrevMin = Utils.isDiffMin(prevItem.getTime(), curItem.getTime());

            // With the same side on both neighbours, the clock and margin appear only when
            // isDiffMin is true towards the next row. The name of a received row appears only when
            // isDiffMin is true towards the previous row. For example, a previous row in the same
            // minute and a later next row give a clock but no name.
            if (isSameNextUser && isSameBeforeUser) {
                //  case 1 : 전 후로 같은사람의 메시지가 있으면서 시간이 지났을경우 아이디 표시
                CustomLog.i(TAG, "case 1");
                if (curItem.isRecved()) {
                    holder.nameView.setVisibility(View.GONE);
                }
                if (diffPrevMin) {   //전 메시지와 시간 체크
                    if (curItem.isRecved()) {
                        holder.nameView.setVisibility(View.VISIBLE);
                    }

                    if (diffNextMin) {   //후 메시지와 시간 체크
                        holder.clockView.setVisibility(View.VISIBLE);
                        relativeLayout.setMargins(0, 0, 0, 50);
                        holder.chatContainer.setLayoutParams(relativeLayout);
                    }
                } else {   //전 메시지와 시간 차이가 없을 경우
                    if (diffNextMin) {
                        holder.clockView.setVisibility(View.VISIBLE);
                        relativeLayout.setMargins(0, 0, 0, 50);
                        holder.chatContainer.setLayoutParams(relativeLayout);
                    } else {     //전 후 모두 시간 차이가 없을 경우
                        holder.clockView.setVisibility(View.GONE);
                    }
                }

            } else if (!isSameNextUser && !isSameBeforeUser) {
                CustomLog.i(TAG, "case 2");
                //case 2 : 전 후 모두 다른사람 메시지일경우 무조건 표시
                holder.clockView.setVisibility(View.VISIBLE);
                if (curItem.isRecved()) {
                    holder.nameView.setVisibility(View.VISIBLE);
                }
                relativeLayout.setMargins(0, 0, 0, 50);
                holder.chatContainer.setLayoutParams(relativeLayout);

            } else if (isSameNextUser) {
                CustomLog.i(TAG, "case 3");
                //case 3 : 전 메시지가 같은사람 , 후 메세지가 다른사람일경우
                if (diffPrevMin) {
                    holder.clockView.setVisibility(View.VISIBLE);
                    if (curItem.isRecved()) {
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                    relativeLayout.setMargins(0, 0, 0, 50);
                    holder.chatContainer.setLayoutParams(relativeLayout);
                } else {
                    holder.clockView.setVisibility(View.VISIBLE);
                    if (curItem.isRecved()) {
                        holder.nameView.setVisibility(View.GONE);
                    }
                }
            } else {

                CustomLog.i(TAG, "case 4");
                //case 4 : 전 메시지가 다른사람 , 후 메세지가 같은사람일경우 후 메시지와 시간 차이가 있으면 시간 표시
                if (curItem.isRecved()) {
                    holder.nameView.setVisibility(View.VISIBLE);
                }
                // Unlike the other branches, showing the clock here adds no bottom margin.
                if (!diffNextMin) {
                    holder.clockView.setVisibility(View.GONE);
                } else {
                    holder.clockView.setVisibility(View.VISIBLE);
                }
            }
        }

    }


    /**
     * Splits the message at the last separator character into the text before it and the text
     * after it. A received message shows the text after it as the main text and the text before it
     * in translateView; an own message shows them the other way round. For "A", separator, "B", a
     * received row shows B over A and a sent row shows A over B. A null message leaves both texts
     * unchanged, but the background is still set.
     */
    private void setMessageView(ChatItemHolder holder, final int position) {
        String msg = getItem(position).getMsg();
        if (msg != null) {
            if (msg.contains("ᆠ")) {
                // Because lastIndexOf is used, only the final separator splits; any earlier one
                // stays in the first part.
                String translateMsg = msg.substring(msg.lastIndexOf("ᆠ") + 1, msg.length());
                String realMsg = msg.substring(0, msg.lastIndexOf("ᆠ"));
                holder.translateView.setVisibility(View.VISIBLE);
                holder.chatView.setVisibility(View.VISIBLE);
                if (getItem(position).isRecved()) {
                    holder.translateView.setText(realMsg);
                    holder.chatView.setText(translateMsg);
                } else {
                    holder.translateView.setText(translateMsg);
                    holder.chatView.setText(realMsg);
                }

            } else {
                holder.translateView.setVisibility(View.GONE);
                holder.chatView.setVisibility(View.VISIBLE);
                holder.chatView.setText(msg);
            }


        }

        // Picks the incoming or outgoing bubble drawable by side; the file and image setters
        // repeat the same choice.
        if (getItem(position).isRecved()) {
            holder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);

        } else {
            holder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);

        }

    }

    private void setFileContentView(ChatItemHolder holder, final int position) {
        String msg = getItem(position).getMsg();
        if (msg != null) {
            // The prefix is a fixed Korean label meaning "file", followed by the message text.
            holder.fileContentView.setText("파일 : " + msg);
        }

        if (getItem(position).isRecved()) {
            holder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);

        } else {
            holder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);

        }
    }

    /**
     * Finds the image file for the message, sizes the ImageView from the file's pixel dimensions
     * and loads the image with Glide. If the file is missing, it shows btn_del_gray at the
     * layout's size and taps report onImageExpired. Received images are always looked for in
     * DOWNLOAD_IMAGE_STORAGE_PATH. An own image whose name contains a path separator is used as a
     * full path.
     */
    private void setImageContentView(final ChatItemHolder holder, final int position) {
        try {
            File path;
            if (getItem(position).isRecved()) {
                path = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + getItem(position).getMsg());
            } else {
                String imageName = getItem(position).getMsg();
                if(imageName.contains(File.separator)){
                    path = new File(imageName);
                } else {
                    path = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + getItem(position).getMsg());
                }
            }
            CustomLog.d(TAG, "image Path : " + path.getAbsolutePath());
            if (path.exists()) {
                //해상도 정보를 얻기위해 BitmapFactory 옵션을 사용
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With only bounds decoded, decodeFile returns no bitmap and just fills outWidth
                // and outHeight, so the size is known without loading the pixels.
                options.inJustDecodeBounds = true;  // 실제 이미지 비트맵 얻지 않고 이미지 사이즈(크기) 정보만 얻을 때 사용
                BitmapFactory.decodeFile(path.getAbsolutePath(), options);
                //BitmapFactory 옵션을 통한 해상도에 대한 정보
                int imgHeight = options.outHeight;
                int imgWidth = options.outWidth;

                // 960x540 기준 가로 세로 비율 계산
                float width = (float) imgWidth / 960.0F;
                float height = (float) imgHeight / 540.0F;

                CustomLog.e(TAG, "채팅 파일 사이즈 : " + path.length() + " , 가로 : " + imgWidth + ", " + width + " , 세로 : " + imgHeight + ", " + height);
                // 가로 비율, 세로 비율 순으로 축소
                float fscale;
                // Width is scaled first, then height; the height ratio comes from the width-scaled
                // size. Compound assignment truncates to int. A 1920x540 image has width ratio 2.0
                // and becomes 960x270; its height ratio of 0.5 then changes nothing. A 540x1620
                // image has height ratio 3.0 and becomes 180x540.
                fscale = width;

                if (fscale > 1) {
                    imgWidth /= fscale;
                    imgHeight /= fscale;
                    CustomLog.e(TAG, "스캐일 된 width 사이즈 : " + imgWidth + " , " + imgHeight);
                }
                fscale = (float) imgHeight / 540.0F;
                if (fscale > 1) {
                    imgWidth /= fscale;
                    imgHeight /= fscale;
                    CustomLog.e(TAG, "스캐일 된 height 사이즈 : " + imgWidth + " , " + imgHeight);

                }

                // Takes the size computed above; a 1920x1080 image has width ratio 2.0 and becomes
                // 960x540, after which its height ratio of 1.0 changes nothing.
                RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams) holder.imageContentView.getLayoutParams();
                relativeParam.width = imgWidth;
                relativeParam.height = imgHeight;
                holder.imageContentView.setLayoutParams(relativeParam);

                // Glide decodes at most 960x540 with fitCenter into the view sized above, and
                // DiskCacheStrategy.SOURCE caches the source data rather than the resized result.
                Glide.with(getContext()).load(Uri.fromFile(path)).override(960, 540).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(holder.imageContentView);

                holder.chatContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is fetched again when tapped, so the check uses whatever
                        // message sits at this position at that moment.
                        if (getItem(position).getType() == 11) {
                            // The second argument passed is the item's isRecved value.
                            mChatItemListener.showFullImg(getItem(position).getMsg(), getItem(position).isRecved());
                        }
                    }
                });

            } else {


                RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams) holder.imageContentView.getLayoutParams();
                // Restores the size captured at inflation, undoing any size a previous image
                // message set on this recycled view.
                relativeParam.width = holder.imageWidth;
                relativeParam.height = holder.imageHeight;
                holder.imageContentView.setLayoutParams(relativeParam);

                Glide.with(getContext()).load(R.drawable.btn_del_gray).override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(holder.imageContentView);
                holder.chatContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getItem(position).getType() == 11) {
                            mChatItemListener.onImageExpired();

                        }
                    }
                });
            }

        } catch (NullPointerException e) {
            // A NullPointerException, such as one from imageName.contains on an own message with a
            // null name, ends in the same placeholder and expiry tap, but the view size is not
            // reset.
            e.printStackTrace();
            Glide.with(getContext()).load(R.drawable.btn_del_gray).override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(holder.imageContentView);
            holder.chatContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItem(position).getType() == 11) {
                        mChatItemListener.onImageExpired();

                    }
                }
            });
        }

        if (getItem(position).isRecved()) {
            holder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);

        } else {
            holder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);

        }
    }


    /**
     * Compares only the received flag, so two messages count as the same user whenever they sit on
     * the same side of the conversation.
     */
    private boolean isSameUser(ChatContent curItem, ChatContent prevItem) {
        return curItem.isRecved() == prevItem.isRecved();
    }

    /**
     * Callbacks to the screen that hosts the list: image taps with the stored name, long-press
     * deletes with the row position, and taps on images whose file is gone.
     */
    public interface ChatItemListener {
        void showFullImg(String imageName, boolean isFromMe);
        void onDelete(int position);
        void onImageExpired();
    }


    public void setChatItemListener(ChatItemListener chatItemListener) {
        this.mChatItemListener = chatItemListener;
    }

}
