package com.bradarix.framework.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 需要读取短信权限
// <uses-permission android:name="android.permission.READ_SMS" />
public class SMSContentObserver extends ContentObserver {
    /**
     * Used only to reach the ContentResolver for registration and the inbox query.
     */
    private Context context;
    /**
     * Serves both as the thread onChange is delivered on (through super) and as the target of the
     * result Message.
     */
    private Handler handler;

    /**
     * Copied into msg.what so the receiving Handler can tell this observer's messages apart.
     */
    private int msgCode = 0;

    /**
     * Prevents a second registration while monitoring; stopMonitor clears it so startMonitor can
     * register again.
     */
    private boolean isStart = false;

    // 实现该接口来指定哪些电话发送的短信是需要获取的
    interface OnAddress {
        /**
         * An empty or null result accepts every sender, because onChange tests it with
         * TextUtils.isEmpty.
         */
        String getAddress();
    }

    // 实现该接口来指定短信内容的正则表达式
    interface OnPattern {
        String getPattern();
    }

    private OnAddress address;
    private OnPattern pattern;

    /**
     * @param handler 向哪个Handler发送Msg
     * @param context 上下文
     * @param msgCode msg.what = msgCode
     */
    public SMSContentObserver(Handler handler, Context context, int msgCode) {
        // Passing the handler to ContentObserver makes onChange run on that handler's thread.
        super(handler);
        this.handler = handler;
        this.context = context;
        this.msgCode = msgCode;
        // 默认不指定电话号码
        setAddress(new OnAddress() {
            @Override
            public String getAddress() {
                return "";
            }
        });
        // 默认匹配6位验证码
        setPattern(new OnPattern() {
            @Override
            public String getPattern() {
                // Example: the body "code 1234567 ok" yields "123456", the first six consecutive
                // digits.
                return "(\\d{6})";
            }
        });
    }

    public void setAddress(OnAddress address) {
        this.address = address;
    }

    public void setPattern(OnPattern pattern) {
        this.pattern = pattern;
    }

    public void startMonitor() {
        // If either strategy was set to null, this silently does nothing.
        if (!isStart && pattern != null && address != null) {
            // notifyForDescendants is true, so inserts under child URIs such as the inbox also
            // trigger onChange.
            context.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, this);
            isStart = true;
        }
    }

    public void stopMonitor() {
        isStart = false;
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (!uri.toString().equals("content://sms/raw") && pattern != null && address != null) {
            Uri uriSMS = Uri.parse("content://sms/inbox");
            // 降序排列, 时间由近到远-0:26,0:25,0:24...
            String sortOrder = "date desc";
            Cursor cur = context.getContentResolver().query(uriSMS,        // 收件箱的URI
                    null,              // 查询的列
                    null,              // 查询条件
                    null,              // 查询条件的参数
                    sortOrder);     // 排序方式,null不排序
            // A null cursor means nothing is sent for this change.
            if (cur != null) {
                // 只需要最近接收到的短信
                if (cur.moveToFirst()) {
                    // 手机号码
                    String senderNumber = cur.getString(cur.getColumnIndex("address"));
                    // 短信内容
                    String smsContent = cur.getString(cur.getColumnIndex("body"));

                    // 已指定号码且发送号码与指定号码不同时不解析
                    String expectedAddress = address.getAddress();
                    // The comparison is exact string equality, so "+8613800000000" does not match
                    // "13800000000". The cursor is closed before the early return.
                    if (!TextUtils.isEmpty(expectedAddress) && !expectedAddress.equals(senderNumber)) {
                        cur.close();
                        return;
                    }

                    // 按正则匹配验证码
                    Pattern p = Pattern.compile(pattern.getPattern());
                    Matcher m = p.matcher(smsContent);
                    // Only the first match is sent; a body with no match produces no message.
                    if (m.find()) {
                        String repString = m.group(0);
                        Message msg = Message.obtain();
                        msg.what = msgCode;
                        msg.obj = repString;
                        handler.sendMessage(msg);

                    }
                }
                // This runs whether or not the inbox had a row.
                cur.close();
            }
        }
    }

}
