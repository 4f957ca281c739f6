/*
 * TextView that draws its text itself, character by character, instead of through the default
 * layout. It wraps at textShowWidth, moves whole letter words to the next line when they would not
 * fit, replaces backslash smiley codes with scaled bitmaps, and colours characters that fall
 * inside search matches. The setters have to supply textShowWidth, charWidth, screenHeight and the
 * search data before drawing, and the colour type comes from the last setPaintColor call, which
 * onDraw repeats for every character.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.chat.util.ScreenScale;
import app.chat.util.SmileyHelper;
import app.util.Logger;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class ChatMsgTextView extends TextView {
    public Paint paint = null;
    public String lastText = "";
    public float textSize=0;
    public int faceSize=0;
    
    public float charWidth;
    public float textShowWidth;
    public int screenHeight;
    public Context context;
    
    
    public ArrayList<Integer>  searchIndexList; 
    public String searchContent;
    public int searchLength;
    public int paintColorType;

    public ChatMsgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        paint = this.getPaint();
        paint.setAntiAlias(true);
        // Text size comes from ScreenScale.paddingPx and is set on the view's paint; textSize is
        // also the line height that onDraw uses.
        textSize=ScreenScale.paddingPx;
        Logger.logInfo("ChatMsgTextView", "TEXT_SIZE = " +textSize);

        paint.setTextSize(textSize);

        faceSize = getResources().getDimensionPixelSize(R.dimen.chat_face_width_height);
    }
    
    public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setCharWidthByScreenWidth(float charWidth) {
		this.charWidth = charWidth;
	}
	
	public void setTextShowWidth(int width) {
		this.textShowWidth =  width; 
	}
	
	public void setTextShowHeight(int height){
		this.setHeight(height);
	}
	
	public void setSearchIndexList(ArrayList<Integer> searchIndexList) {
		this.searchIndexList = searchIndexList;
	}
	
	public void setSearchContent(String searchContent){
		this.searchContent = searchContent;
		// searchLength stays 0 until this is called, and with 0 no index falls inside a match.
		this.searchLength = searchContent.length();
	}

    /**
     * super.onDraw is not called, so only what this method draws appears.
     */
    @Override
    public void onDraw(Canvas canvas) {
    	String textStr = getText().toString();
    	lastText = textStr;
    	if (textStr == null) {
    		return;
    	}
    	
    	char[] vTextCha = textStr.toCharArray();
    	StringBuffer faceStr = new StringBuffer();

        float vX = 0;
        int vY = 0;
        int wordNumber = 0;
        wordNumber = vTextCha.length;
        float textWidth = 0;
        
        float nowLineWidth = 0;
        float letterWidth = 0;
        int indexWordOneWord = 0; // Index up to which the current latin word has been measured.
        
        for (int i = 0; i < wordNumber;) {
            
            // The lookahead runs at the first letter of a word: i beyond indexWordOneWord, or the
            // very first character; letters already covered by an earlier lookahead are skipped.
            if(ScreenScale.isLatinLetter(vTextCha[i]) && (i>indexWordOneWord || i ==0))
            {               
                letterWidth = this.paint.measureText(vTextCha,i,1);
                // Width of the rest of the word.
                textWidth = 0;
                for(int m=i; m+1 < wordNumber; m++)
                {
                    indexWordOneWord = m+1;
                    char letterChar = vTextCha[m+1];
                    if(ScreenScale.isPunctuationSpace(letterChar) || !ScreenScale.isLatinLetter(letterChar))
                    {
                        break;
                    }
                    // The word wraps once less than one letter width would remain. With
                    // textShowWidth 200, 150 already used and 10 px letters, a five-letter word
                    // reaches 200 - (40 + 10 + 150) = 0 < 10 at its fifth letter and moves to the
                    // next line.
                    textWidth += this.paint.measureText(vTextCha,m+1,1);
                    // When the word no longer fits into the rest of the line, it starts a new line.
                    if(this.textShowWidth - (textWidth+letterWidth+nowLineWidth) < letterWidth)
                    {
                        faceStr.append('\n');
                        // A word at the very start stays on the first line.
                        if(i != 0)vY++;
                        // Skip the rest of the word so it is not measured again.
                        for(int j = indexWordOneWord + 1; j < vTextCha.length; j++ )
                        {
                            // indexWordOneWord is set to the first non-letter after the word, or
                            // to the text length when the word runs to the end, so the word's
                            // remaining letters skip the lookahead.
                            if(ScreenScale.isPunctuationSpace( vTextCha[j]) || !ScreenScale.isLatinLetter(vTextCha[j]))
                             {
                                 indexWordOneWord  = j ;
                                 break;
                             }
                             if(j == vTextCha.length-1){
                                 indexWordOneWord  = vTextCha.length ;
                             }
                        }
                        // The horizontal coordinate returns to zero on the new line.
                        vX = 0;
                        nowLineWidth = 0;
                        break;
                    }
                }
               
            }   
            
            // A backslash followed by a five-character code is drawn as one smiley (six characters).
            int idSmileReplaced = 0;
            boolean isSmileface = false;
    		if (vTextCha[i] == '\\' && i + 5 < vTextCha.length) {
    			StringBuffer faceTextStr = new StringBuffer();
    			for (int j = 1; j < 6; j++) {
    				faceTextStr.append(vTextCha[i + j]);
    			}
    			for (String codeItem : SmileyHelper.smileyKeys) {
    				if (codeItem.equals(faceTextStr.toString())) {
    					isSmileface = true;
    					break;
    				}
    			}
    			if (isSmileface) {
    				// smileyCodeMap is keyed with the backslash included; without a mapping the
    				// resource id stays 0.
    				String web = "\\" + faceTextStr.toString();
    				if (web != null
    						&& SmileyHelper.smileyCodeMap
    								.containsKey(web)) {
    					idSmileReplaced = SmileyHelper.smileyCodeMap
    							.get(web);
    				}
    			}
    		}
            
            textWidth = isSmileface ? charWidth:this.paint.measureText(vTextCha,i,1);
            
            // A newline starts the next line and is neither drawn nor counted in the line width.
            if(vTextCha[i] == '\n')
            {
                vX = 0;
                vY++;
                nowLineWidth = 0;
                i++;
                continue;
            }
            
            // Any character, including a letter of a word that was not moved, wraps on its own
            // when it does not fit the rest of the line.
            if ((this.textShowWidth - vX) < textWidth) {
                // The horizontal coordinate returns to zero on the new line.
                vX = 0;
                vY++;
                nowLineWidth  = 0;
            }
            float y2;
            if(vY==0)
            {
               y2 = ScreenScale.scaleWidth(1.0f, this.screenHeight);
            }
            else
            {
                // Line vY gets the offset y2 = s(1) + vY * s(9), where s is ScreenScale.scaleWidth
                // with screenHeight, so lines are spaced by textSize plus s(9).
                y2 = ScreenScale.scaleWidth(1.0f, this.screenHeight)+ vY * ScreenScale.scaleWidth(9.0f, this.screenHeight);
            }
    		if (isSmileface) {
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), idSmileReplaced);
				Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, faceSize,
						faceSize, true);
				// The smiley's top edge sits at vY * textSize + y2, one text line above the
				// baseline (vY + 1) * textSize + y2 that characters use, and i then skips the
				// backslash and its five code characters.
				canvas.drawBitmap(newbmp, vX, y2 + vY * textSize, paint);
				i = i + 6;
			} else {
				// for search content
				if (searchIndexList != null) {
					boolean searchFlag = false;
					for (Integer item : searchIndexList) {
						// Each entry is a match start; the character at i is highlighted when it
						// lies in [start, start + searchLength).
						if (i >= item && i < (item + searchLength)) {
							searchFlag = true;
							break;
						}
					}
					if (searchFlag) {
						setPaintColorForSearch(paintColorType);
						canvas.drawText(vTextCha, i, 1, vX, (vY + 1) * textSize
								+ y2, paint);
					} else {
						setPaintColor(paintColorType);
						canvas.drawText(vTextCha, i, 1, vX, (vY + 1) * textSize
								+ y2, paint);
					}

				} else {
					setPaintColor(paintColorType);
					canvas.drawText(vTextCha, i, 1, vX, (vY + 1) * textSize + y2,
							paint);
				}
				i++;
			}
            vX += textWidth;
            nowLineWidth+=textWidth;
        }
    }
    
    public void setPaintColor(int typeFlag){
    	this.paintColorType = typeFlag;
    	// Type 1 selects the sent-message colours and every other value the received ones; the
    	// type is kept so onDraw can reapply it.
    	if (1 == typeFlag) {
            int color = getResources().getColor(R.color.chat_item_send_text);
            paint.setColor(color);
        } else {
            int color = getResources().getColor(R.color.chat_item_receive_text);
            paint.setColor(color);
        }
    }
    
    /**
     * Unlike setPaintColor it does not store the type, so the next normal character returns to the
     * stored non-search colour.
     */
    private void setPaintColorForSearch(int typeFlag){
    	if (1 == typeFlag) {
            int color = getResources().getColor(R.color.chat_item_send_search_text);
            paint.setColor(color);
        } else {
            int color = getResources().getColor(R.color.chat_item_receive_search_text);
            paint.setColor(color);
        }
    }
    
}
