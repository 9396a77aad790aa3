/*
 * Modal panel that asks for a line of text. show blocks, running update once per frame until
 * onEvent finishes with a result: the checked text, the constructor's text, or null. The OK
 * handler rejects text that is too long, contains a slash, bar, angle bracket or backslash, or is
 * empty, and shows a message instead of finishing.
 */
package dialogs;

import kairo.android.ui.IApplication;
import kairo.android.ui.InputManager;
import kairo.android.ui.MessageDialog;
import kairo.android.util.Strings;
import kairo.android.util.Text;
import kairo.android.widget.Button;
import kairo.android.widget.Control;
import kairo.android.widget.Label;
import kairo.android.widget.Panel;
import kairo.android.widget.TextField;

public final class TextInputPanel extends Panel {
	
	private Label titleLabel;
    private TextField inputField;
    private Button okButton;
    private Button backButton;
    
    private InputManager host;

    private String result;
    /**
     * fallbackText keeps the text passed in, while initialText holds the field's text after the
     * field is built.
     */
    private String initialText;
    private String fallbackText;
    private boolean finished;
    /**
     * The two-argument constructor sets this to 14.
     */
    private int maxLength;
    
    /**
     * Leaves every part unset; only the other two constructors build the panel.
     */
    public TextInputPanel() {
    }
    
    public TextInputPanel(String title, String initialText) {
    	initialize(title, initialText, 14);
    }

    public TextInputPanel(String title, String initialText, int maxLength) {
    	initialize(title, initialText, maxLength);
    }

    /**
     * 初期化処理
     * @param title
     * @param initialText
     * @param maxLength
     */
    private void initialize(String title, String initialText, int maxLength) {
    	this.fallbackText = initialText;
    	this.maxLength = maxLength;
    	
    	/**
    	 * ウィンドウにパーツを追加
    	 */
    	titleLabel = new Label(title);
    	inputField = new TextField(initialText, 20);
    	okButton = new Button("決定");
    	backButton = new Button("戻る");
    	
        this.initialText = inputField.text;    	

        add(this.titleLabel);
        add(this.inputField);
        add(this.okButton);
        add(this.backButton);
    }
    
    public final String show(InputManager host) {
    	// 押下状態が解除されるまで待つ
    	while (true) {
    		// Polls every 100 ms while bit 0x100000 of the touch state is set; an interrupted
    		// sleep just polls again.
    		if ((host.getTouchState() & 0x100000) != 0) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    				// ignore
    			}
    		}
    		else {
    			break;
    		}
    	}
    	
        this.host = host;
        this.finished = false;
        // finished is set only in onEvent, and result is returned as onEvent left it.
        while (!finished) {
            update();
            IApplication.waitFrames(1);
        }
        return result;
    }
    
    @Override
    public final void onEvent(Control control, int eventType) {
        // Event type 1 from any control other than OK ends the dialog with a null result.
        if (eventType == 1) {
            if (control == okButton) {
            	// Line breaks become spaces before the checks.
            	String str = inputField.text.replace('\n', ' ');
            	
            	// Later checks overwrite earlier ones, so an empty entry reports 3, and text with
            	// a slash reports 2 even when it is also too long.
            	int cmd = 0;
            	if (getTextLength(str) > maxLength) cmd = 1;
            	if (str.indexOf("/") >= 0 || str.indexOf("|") >= 0 || str.indexOf("<") >= 0 || str.indexOf(">") >= 0) cmd = 2;
            	if (str.indexOf("\\") >= 0) cmd = 2;
            	if (str.length() == 0) cmd = 3;
            	
            	if(cmd == 0){
            		result = str;					
            		// An unchanged entry returns the constructor's text as given; a changed one
            		// gets char 8 appended.
            		if (result.equals(initialText)) {
            			result = fallbackText;
            		} else {
            			result = result + ""+(char)8;
            		}
            		finished = true;
            		return;
            	}
            	
            	// エラー表示
            	if(cmd == 1){
                	int maxLength = this.maxLength;
            		// With half-width strings the limit shown in the message is halved, so a limit
            		// of 14 is shown as 7.
            		if (Strings.isHalfWidth()) maxLength /= 2;
            		MessageDialog diag = new MessageDialog(1, "ﾒｯｾｰｼﾞ");
            		diag.setMessage(Text.format(Strings.get("全角<0>文字以内にして下さい"), String.valueOf(maxLength)));
            		diag.show();
            	} else if(cmd == 2){
            		MessageDialog diag = new MessageDialog(1, "ﾒｯｾｰｼﾞ");
            		diag.setMessage("システムの都合上 / | < > \\ は使えません");
            		diag.show();
            	} else if (cmd == 3) {
            		MessageDialog diag = new MessageDialog(1, "ﾒｯｾｰｼﾞ");
            		diag.setMessage("名前を入力して下さい");
            		diag.show();
            	}
            	
            } else {
                // Back
                result = null;
                finished = true;
            }
        } 
    }
    
}
