/*
 * Binds user nicknames and avatar images into views. Avatar URIs come from the current user config
 * of the LanveriaConversation instance and are loaded with Picasso. The default avatar drawable
 * serves as the placeholder, and also when there is no instance or the URI is empty.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.domain.User;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.squareup.picasso.Picasso;

import java.io.File;

public class UserUtils {
	/**
	 * 根据用户名获取用户
	 * @param username
	 * @return
	 */
	public static User getUserInfo(String username){
		// Builds a fresh User on each call; when its nick is empty, the given username becomes the
		// nick.
		User user = new User();
		if(user == null){
			user = new User(username);
		}
            
		if (user != null && TextUtils.isEmpty(user.getNick())) {
			user.setNick(username);
		}
		
		return user;
	}
	
	/**
	 * 设置用户头像
	 * @param username
	 */
	public static void setUserAvatar(Context context, String username, ImageView imageView) {
		    // Loads the service avatar download URI, showing the default drawable while it loads.
		    LanveriaConversation info = LanveriaConversation.getInstance(context);
			if(info != null){
			    String  avatarUri = info.getCurrentUserConfig().getService_avatarDownloadUri();
			    if(!TextUtils.isEmpty(avatarUri)){
			       Picasso.with(context).load(avatarUri).placeholder(R.drawable.lanveria_kefu_default_avatar).into(imageView);
			    }else{
			        Picasso.with(context).load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
			    }
			}else{
			    Picasso.with(context).load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
			}
	}
	
	/**
     * 设置当前用户头像
     */
    public static void setCurrentUserAvatar(Context context, ImageView imageView) {
        // The avatar URI is first treated as a local path. If a file exists there it is loaded by
        // file URI; otherwise the string goes to Picasso as it is, for example a network URL.
        LanveriaConversation info = LanveriaConversation.getInstance(context);
        if(info != null){
            String  avatarUri = info.getCurrentUserConfig().getAvatarUri();
            if(!TextUtils.isEmpty(avatarUri)){
                
                if (new File(avatarUri).exists()) {
                   
                    Picasso.with(context).load(Uri.fromFile(new File(avatarUri)))
                        .placeholder(R.drawable.lanveria_kefu_default_avatar)
                        .into(imageView);
                } else {
                    
                    Picasso.with(context).load(avatarUri)
                    .placeholder(R.drawable.lanveria_kefu_default_avatar)
                    .into(imageView);
                }
            }else{
                Picasso.with(context).load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
            }
        }else{
            Picasso.with(context).load(R.drawable.lanveria_kefu_default_avatar).into(imageView);
        }
	}
	
	/**
	 * 设置用户昵称
	 */
	public static void setUserNick(String username,TextView textView){
		// getUserInfo sets the username as the nick when the User has none, so in that case the
		// username is shown.
		User user = getUserInfo(username);
		if(user != null){
			textView.setText(user.getNick());
		}else{
			textView.setText(username);
		}
	}
	
	/**
     * 设置当前用户昵称
     */
    public static void setCurrentUserNick(TextView textView){
        // Shows the nick of a newly built User; a null textView is skipped.
        User user = new User();
        if(textView!=null){
            textView.setText(user.getNick());
        }
    }
    
    public static void saveUserInfo(User newUser){
        if (newUser == null || newUser.getUsername() == null) {
            return;
        }
    }
}
