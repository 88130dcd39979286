/*
 * Validates user input and turns message text into styled Android text. Each input*Validate method
 * returns one of the INPUT_* codes, and showValidationWarning indexes InputWarningText with that
 * code, so the code values must stay in step with that array's order. SmileIcons is the one table
 * behind the emoticon picker adapter, the two lookup maps and the emoticon regex. FormatRichText
 * uses that regex, together with the milestone and URL patterns, to lay image and colour spans
 * over the text. Every Pattern is compiled on first use and cached in a static field, and both the
 * adapter and FormatRichText need _Runtime's application Context to be set first.
 */
package com.norroro.kxg.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norroro.kxg.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {
	
	/**
	 * Result codes shared by every validator; each value is also the index of its message in
	 * InputWarningText, so renumbering one means reordering that array.
	 */
	public static final int INPUT_RIGHT = 0;
	public static final int INPUT_EMPTY = 1;
	public static final int INPUT_INVALID_NICK_NAME = 2;
	public static final int INPUT_INVALID_USER_NAME = 3;
	public static final int INPUT_OVER_MAX_WORDS = 4;
	/**
	 * The name part is letters and digits with single separators between them; each step takes one
	 * letter or digit, so a name that fails does not backtrack through every way of splitting it.
	 */
	private static final String RegExp_Email = "^[a-z0-9A-Z]([-|\\.|_]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	/**
	 * Matches one or more CJK ideographs, from the basic and compatibility ranges, wrapped in the
	 * full-width brackets 【 and 】; FormatRichText colours each such run.
	 */
	private static final String RegExp_Milestone = "\u3010[\u4e00-\u9fa5\uf900-\ufa2d]+\u3011";
	/**
	 * Eleven digits in all: a 13, 15 or 18 prefix and then eight more digits, so 13812345678
	 * matches while 14812345678 or a 12-digit number does not.
	 */
	private static final String RegExp_Mobile = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
	/**
	 * Allows only ASCII letters, digits, CJK ideographs, underscore and hyphen; length is checked
	 * separately in inputNickNameValidate.
	 */
	private static final String RegExp_Nick = "^[a-zA-Z0-9\u4e00-\u9fa5\uf900-\ufa2d_\\-]+$";
	private static final String RegExp_URL = "(http|https)://[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-\\.,?=%&:/~\\+#]*[\\w\\-\\?=%&/~\\+#])?";
	/**
	 * Index 0 is empty because INPUT_RIGHT shows no message. The limit shown is Constants.MAX_WORDS,
	 * the same one inputMaxWordValidate checks.
	 */
	public static final String[] InputWarningText = {"", "输入不能为空", "昵称为2-15个字，只能包含数字、字母、汉字、_与减号", "输入了不正确的邮件地址或手机号", "超过了" + String.valueOf(Constants.MAX_WORDS) + "个最长字符限制"};
	
	/**
	 * Returns true only for INPUT_RIGHT; any other code shows its InputWarningText entry through
	 * MiscHelper.showNews and returns false, and a code outside 0..4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean showValidationWarning(int validator) {
		if (validator == INPUT_RIGHT) {
			return true;
		}
		else {
			MiscHelper.showNews(InputWarningText[validator]);
			return false;
		}
	}
	
	/**
	 * Whitespace-only input such as "   " counts as INPUT_EMPTY; a null input throws
	 * NullPointerException at trim.
	 */
	public static int inputEmptyValidate(String input){
		int result = TextHelper.INPUT_RIGHT;
		String temp = input.trim();
		if (temp.length() == 0) {
			result = TextHelper.INPUT_EMPTY;
		}
		return result;
	}
	
	public static int inputUserNameValidate(String userName){
		int result = TextHelper.INPUT_RIGHT;
		
		// 空值判断
		String temp = userName.trim();
		if (temp.length() == 0) {
			result = TextHelper.INPUT_EMPTY;
		}
		
		// 用户格式判断
		else {
			// The format checks get the untrimmed userName, so " 13812345678" with a leading space
			// passes the blank check but still ends as INPUT_INVALID_USER_NAME.
			if (TextHelper.isEmail(userName) == false && TextHelper.isMobile(userName) == false) {
				result = TextHelper.INPUT_INVALID_USER_NAME;
			}
		}
		
		return result;
	}

	public static int inputNickNameValidate(String input) {
		int result = TextHelper.INPUT_RIGHT;
		String temp = input.trim();
		
		// The bounds apply to the trimmed length in UTF-16 chars, and each ideograph the pattern
		// allows is one char: "ab" is inside the range, while "a" and a 16-char name are not.
		int min = 2;
		int max = 15;
		int length = temp.length();
		
		if (length < min || length > max) {
			result = TextHelper.INPUT_INVALID_NICK_NAME;
		}
		else {
			// The pattern runs on the trimmed text, so leading or trailing spaces are tolerated,
			// but any inner space fails the match.
			Pattern pt = getNickPattern();
			Matcher mh = pt.matcher(temp);
			if (mh.matches() == false)
				result = TextHelper.INPUT_INVALID_NICK_NAME;
		}
		
		return result;
	}
	
	public static int inputMaxWordValidate(String input) {
		int result = TextHelper.INPUT_RIGHT;
		String temp = input.trim();
		// A trimmed length of exactly Constants.MAX_WORDS still passes; only longer input is
		// rejected.
		if (temp.length() > Constants.MAX_WORDS) {
			result = TextHelper.INPUT_OVER_MAX_WORDS;
		}
		return result;
	}
	
	public static boolean isEmail(String input) {
		Pattern pth = getEmailPattern();
		Matcher mh = pth.matcher(input);
		return mh.matches();
	}
	
	/**
	 * Whole-string match, so spaces, dashes or a country prefix make it fail.
	 */
	public static boolean isMobile(String input) {
		Pattern pth = getMobilePattern();
		Matcher mh = pth.matcher(input);
		return mh.matches();
	}
	
	// 表情预览类
	public static class FaceAdapter extends BaseAdapter {
		/**
		 * There is one grid cell per SmileIcons entry in array order, so position n shows
		 * SmileIcons[n].
		 */
		@Override
		public int getCount() {
			return SmileIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return SmileIcons[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so callers must use the position, not the id, to find the
			// chosen icon.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new ImageView is built with _Runtime's Context, which must already be set, and
			// gets its background only here. A recycled view keeps that background, but its image
			// is replaced below because it still shows the icon of its earlier position.
			if (view == null) {
				view = new ImageView(_Runtime.getAppContext());
				
                ImageView imageView = (ImageView) view;   
                imageView.setBackgroundResource(R.drawable.listitem_bg);  
			}
			((ImageView)view).setImageResource(SmileIcons[position].ResourceID);
			return view;
		}
	};
	
	// 表情资源
	public final static SmileIcon[] SmileIcons = {
		new SmileIcon("[微笑]", R.drawable.e056),
		new SmileIcon("[高兴]", R.drawable.e057),
		new SmileIcon("[大笑]", R.drawable.e415),
		new SmileIcon("[沮丧]", R.drawable.e058),
		new SmileIcon("[吐舌]", R.drawable.e105),
		new SmileIcon("[羡慕]", R.drawable.e106),
		new SmileIcon("[害怕]", R.drawable.e107),
		new SmileIcon("[大汗]", R.drawable.e108),
		
		new SmileIcon("[出汗]", R.drawable.e401),
		new SmileIcon("[撇嘴]", R.drawable.e402),
		new SmileIcon("[傻笑]", R.drawable.e404),
		new SmileIcon("[挤眼]", R.drawable.e405),
		new SmileIcon("[皱眉]", R.drawable.e406),
		new SmileIcon("[痛苦]", R.drawable.e407),
		new SmileIcon("[舌头]", R.drawable.e409),
		new SmileIcon("[惊讶]", R.drawable.e410),
		
		new SmileIcon("[大哭]", R.drawable.e411),
		new SmileIcon("[愤怒]", R.drawable.e416),
		new SmileIcon("[撅嘴]", R.drawable.e417),
		
		new SmileIcon("[闭眼]", R.drawable.e40a),
		new SmileIcon("[惊恐]", R.drawable.e40b),
		new SmileIcon("[口罩]", R.drawable.e40c),
		new SmileIcon("[瞪眼]", R.drawable.e40d),		
		new SmileIcon("[旁顾]", R.drawable.e40e),
		new SmileIcon("[惊吓]", R.drawable.e40f),
		
		
		new SmileIcon("[很棒]", R.drawable.e00e),
		new SmileIcon("[胜利]", R.drawable.e011),
		new SmileIcon("[鼓掌]", R.drawable.e41f),
		
		
		new SmileIcon("[唱歌]", R.drawable.e03c),
		new SmileIcon("[皇冠]", R.drawable.e10e),
		new SmileIcon("[音乐]", R.drawable.e03e),
		
		new SmileIcon("[太阳]", R.drawable.e04a),
		new SmileIcon("[火焰]", R.drawable.e11d),
		
		new SmileIcon("[钱袋]", R.drawable.e12f), 
		new SmileIcon("[下雨]", R.drawable.e04b),      
		new SmileIcon("[月亮]", R.drawable.e04c),  
		
		
		new SmileIcon("[打针]", R.drawable.e13b), 
		new SmileIcon("[睡觉]", R.drawable.e13c), 
		new SmileIcon("[打雷]", R.drawable.e13d), 
		new SmileIcon("[肌肉]", R.drawable.e14c), 
		
		new SmileIcon("[问号]", R.drawable.e020),
		new SmileIcon("[叹号]", R.drawable.e021),
		new SmileIcon("[红心]", R.drawable.e022), 
		new SmileIcon("[花朵]", R.drawable.e030), 
		new SmileIcon("[胶囊]", R.drawable.e30f), 
		new SmileIcon("[玫瑰]", R.drawable.e032), 
		new SmileIcon("[五星]", R.drawable.e32f), 
		new SmileIcon("[雪人]", R.drawable.e048), 
		new SmileIcon("[云彩]", R.drawable.e049),
		
		new SmileIcon("[叶子]", R.drawable.e110),
		new SmileIcon("[礼物]", R.drawable.e112),
		new SmileIcon("[枫叶]", R.drawable.e118),
		new SmileIcon("[喇叭]", R.drawable.e142),
		
		new SmileIcon("[小花]", R.drawable.e304),
		new SmileIcon("[气球]", R.drawable.e310),
		new SmileIcon("[烟花]", R.drawable.e312),
		new SmileIcon("[领结]", R.drawable.e314),
		new SmileIcon("[爱心]", R.drawable.e327),
		new SmileIcon("[捏下]", R.drawable.e420),
		new SmileIcon("[调色]", R.drawable.e502),
		
		new SmileIcon("[甜筒]", R.drawable.e33a),
		new SmileIcon("[薯条]", R.drawable.e33b),
		new SmileIcon("[米饭]", R.drawable.e33e),
		new SmileIcon("[蛋糕]", R.drawable.e34b),
		new SmileIcon("[咖啡]", R.drawable.e045),
		new SmileIcon("[点心]", R.drawable.e046),
		new SmileIcon("[啤酒]", R.drawable.e047),
		new SmileIcon("[汉堡]", R.drawable.e120),
		new SmileIcon("[鸡蛋]", R.drawable.e147),
		new SmileIcon("[面条]", R.drawable.e340),
		new SmileIcon("[柿子]", R.drawable.e345),
		new SmileIcon("[橘子]", R.drawable.e346),
		new SmileIcon("[草莓]", R.drawable.e347),
		
		new SmileIcon("[宝宝]", R.drawable.e51a),
		new SmileIcon("[男孩]", R.drawable.e001),
		new SmileIcon("[女孩]", R.drawable.e002),
		new SmileIcon("[男人]", R.drawable.e004),
		new SmileIcon("[女人]", R.drawable.e005),
		new SmileIcon("[青年]", R.drawable.e515),
		new SmileIcon("[爷爷]", R.drawable.e518),
		new SmileIcon("[奶奶]", R.drawable.e519),
		
		new SmileIcon("[小马]", R.drawable.e01a),
		new SmileIcon("[章鱼]", R.drawable.e10a),
		new SmileIcon("[小猪]", R.drawable.e10b),
		new SmileIcon("[小鱼]", R.drawable.e019),
		new SmileIcon("[老虎]", R.drawable.e050),
		new SmileIcon("[小狗]", R.drawable.e052),
		new SmileIcon("[奶牛]", R.drawable.e52b),
		new SmileIcon("[小蛇]", R.drawable.e52d),
		new SmileIcon("[公鸡]", R.drawable.e52e),
		new SmileIcon("[老鼠]", R.drawable.e053),
		new SmileIcon("[猴子]", R.drawable.e109),
		new SmileIcon("[燕鱼]", R.drawable.e522),
		new SmileIcon("[小鸡]", R.drawable.e523),
		new SmileIcon("[绵羊]", R.drawable.e529),  
		
		new SmileIcon("[相机]", R.drawable.e008),
		new SmileIcon("[国旗]", R.drawable.e513),
		new SmileIcon("[房子]", R.drawable.e036),
		new SmileIcon("[电脑]", R.drawable.e00c),
		new SmileIcon("[汽车]", R.drawable.e01b),
		new SmileIcon("[光盘]", R.drawable.e127),
		new SmileIcon("[轿车]", R.drawable.e15a),
		
		new SmileIcon("[网球]", R.drawable.e015),
		new SmileIcon("[球球]", R.drawable.e016),
		new SmileIcon("[衬衫]", R.drawable.e302),
		new SmileIcon("[足球]", R.drawable.e018),
		new SmileIcon("[裙子]", R.drawable.e319),
		new SmileIcon("[篮球]", R.drawable.e42a),
		new SmileIcon("[书包]", R.drawable.e323),
		
		new SmileIcon("[帆船]", R.drawable.e01c),
		new SmileIcon("[单车]", R.drawable.e136),
		new SmileIcon("[飞机]", R.drawable.e01d),
		
		new SmileIcon("[吉他]", R.drawable.e041),
		new SmileIcon("[乐器]", R.drawable.e042),
		
		
		new SmileIcon("[耳朵]", R.drawable.e41b),
		new SmileIcon("[椰树]", R.drawable.e307),
		new SmileIcon("[刺球]", R.drawable.e308),
		new SmileIcon("[嘴巴]", R.drawable.e41c),
		new SmileIcon("[合十]", R.drawable.e41d),
		new SmileIcon("[红中]", R.drawable.e12d),
	};
	/**
	 * Pairs the bracketed text code typed in messages with the drawable that stands for it. The
	 * order of SmileIcons sets the picker order and the order of the regex alternatives. It also
	 * decides which entry wins in the maps when a text or resource id repeats, since the later one
	 * overwrites.
	 */
	public static final class SmileIcon {
		/**
		 * Text is used as a literal regex alternative and as a map key, so changing it after the
		 * maps or SmilePattern were built leaves them out of step.
		 */
		public String Text;
		public int ResourceID;
		
		public SmileIcon(String text, int resourceID) {
			this.Text = text;
			this.ResourceID = resourceID;
		}
	}
	// 关联文字与图片
	public static HashMap<String,Integer> MappingFromTextToImage = null;
	/**
	 * Both maps stay null until assureSmileMapping fills them from SmileIcons.
	 */
	public static HashMap<Integer,String> MappingFromImageToText = null;
	public static void assureSmileMapping() {
		// Both maps are rebuilt together when either one is null, so nulling one forces a full
		// rebuild; otherwise the existing maps are reused untouched.
		if (MappingFromTextToImage == null || MappingFromImageToText==null) {
			MappingFromTextToImage = new HashMap<String,Integer>();
			MappingFromImageToText = new HashMap<Integer,String>();
			for (SmileIcon icon : SmileIcons) {
				MappingFromTextToImage.put(icon.Text, icon.ResourceID);
				MappingFromImageToText.put(icon.ResourceID, icon.Text);
			}
		}
	}
	
	/**
	 * Null or empty input yields an empty SpannableString. Otherwise three independent passes scan
	 * the original input, so their spans can overlap; a smiley inside a URL gets both an ImageSpan
	 * and the link colour. Example: in "hi[微笑]" the smiley match runs from 2 to 6 and that range
	 * is drawn as its drawable.
	 */
	public static SpannableString FormatRichText(String input) {
		SpannableString result;
		
		if (input == null || input.length() == 0)
			result = new SpannableString("");
		else {
			result = new SpannableString(input);
			
			TextHelper.assureSmileMapping();
			
			// 处理表情
			Matcher mh = getSmilePattern().matcher(input);
			while (mh.find()) {				
				// Each match is one of the SmileIcons texts, and the map was built from the same
				// array just above, so the lookup finds an id to unbox.
				int resId = TextHelper.MappingFromTextToImage.get(mh.group());
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
				result.setSpan(new ImageSpan(_Runtime.getAppContext(), resId), mh.start(), mh.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// 处理里程碑
			mh = getMilestonePattern().matcher(input);
			while (mh.find()) {
				result.setSpan(new ForegroundColorSpan(_Runtime.getAppContext().getResources().getColor(R.color.milestone_text_color)), mh.start(), mh.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// 处理URL
			mh = getURLPattern().matcher(input);
			while (mh.find()) {
				result.setSpan(new ForegroundColorSpan(_Runtime.getAppContext().getResources().getColor(R.color.font_color_link)), mh.start(), mh.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return result;
	}
	/**
	 * Each cache field starts null and is filled by its getter on first use, then reused on later
	 * calls.
	 */
	private static Pattern SmilePattern = null;
	private static Pattern EmailPattern = null;
	private static Pattern MobilePattern = null;
	private static Pattern NickPattern = null;
	private static Pattern MilestonePattern = null;
	private static Pattern URLPattern = null;
	private static Pattern getSmilePattern() {
		if (SmilePattern == null) {
			// Builds one alternation of every smiley text in SmileIcons order, each wrapped by
			// Pattern.quote so its brackets match literally; with two icons the result is
			// (\Q[微笑]\E|\Q[高兴]\E). Alternatives are tried left to right.
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			int len = SmileIcons.length;
			for (int i = 0; i < len; i++) {
				sb.append(Pattern.quote(SmileIcons[i].Text));
				// The bar goes only between entries, so no empty alternative follows the last one.
				if (i < len - 1)
					sb.append("|");
			}
			sb.append(")");
			SmilePattern = Pattern.compile(sb.toString());
		}
		
		return SmilePattern;
	}
	private static Pattern getEmailPattern() {
		if (EmailPattern == null) {
			EmailPattern = Pattern.compile(RegExp_Email);
		}
		
		return EmailPattern;
	}
	private static Pattern getMobilePattern() {
		if (MobilePattern == null) {
			MobilePattern = Pattern.compile(RegExp_Mobile);
		}
		
		return MobilePattern;
	}
	private static Pattern getNickPattern() {
		if (NickPattern == null) {
			NickPattern = Pattern.compile(RegExp_Nick);
		}
		
		return NickPattern;
	}
	private static Pattern getMilestonePattern() {
		if (MilestonePattern == null) {
			MilestonePattern = Pattern.compile(RegExp_Milestone);
		}
		
		return MilestonePattern;
	}
	private static Pattern getURLPattern() {
		if (URLPattern == null) {
			URLPattern = Pattern.compile(RegExp_URL);
		}
		
		return URLPattern;
	}
}
