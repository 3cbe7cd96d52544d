/*
 * Search screen: on a button press it takes the typed keywords, URL-encodes them as GBK, builds a
 * search URL for page 1 and starts SearchResultActivity with the encoded keywords, the URL and the
 * page number. Empty input starts nothing. The rest are helpers: an AsyncTask that fetches a URL
 * in the background behind a progress dialog, and static htmlparser methods that pull plain text
 * from div or title tags, or collect every link tag, of a page.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.SolviMex.Bulemusic.ads.AdsView;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class SearchActivity extends Activity {
	EditText keywordsEditText;
	String Content;
	String msg="Content..........";
	Button btn_search;
	TextView messages;
	/**
	 * Response body written by pageAsync; it keeps its old value when a fetch fails.
	 */
	String str=null;
	String kwto;
	String urlpath;
	String kw;
	/**
	 * Result page to request; a new search always resets it to 1.
	 */
	int pageNumber;
	boolean mInflate;
	SearchResultActivity.PageTask mTask;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        keywordsEditText=(EditText)findViewById(R.id.edit_search);
        AdsView.createAdWhirl(this);
        btn_search=(Button)findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				pageNumber=1;
				kw=keywordsEditText.getText().toString();
				mInflate=false;
				if(mInflate && keyInflater(kw.trim().toLowerCase())){
					Toast.makeText(SearchActivity.this, "No results, Please try other words.",
							Toast.LENGTH_SHORT).show();
				}else{
                try {
					// Percent-encodes the keywords as GBK bytes, e.g. a space becomes "+".
					kwto = URLEncoder.encode(kw, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// w carries the encoded keywords and p the page number.
				urlpath = "http://cgi.music.soso.com/fcgi-bin/m.q?w="+kwto
				+"&p="+pageNumber+"&source=1&t=1";
				//skip empty keywords
				if(kw.length()>=1){
					// Only the encoded keywords are passed on, not the raw text.
					Intent intent=new Intent(SearchActivity.this,SearchResultActivity.class);
					intent.putExtra("kw",kwto);
					intent.putExtra("urlpath",urlpath);
					intent.putExtra("pageNumber",pageNumber);  //页码
					startActivity(intent);
				}
                  }
			}
		});
    }
    /*
     * check the keywords against a list of Japanese artist names
     */
    public boolean keyInflater(String key){
    	return key.contains("Kalafina")||key.equalsIgnoreCase("Kalafin")||
    	key.equalsIgnoreCase("Kalafi")||key.equalsIgnoreCase("Kalaf")
    	||key.equalsIgnoreCase("Kala")
    	||key.equalsIgnoreCase("UVERworld") ||key.equalsIgnoreCase("UVERworl") ||
    	  key.equalsIgnoreCase("UVERwor")||key.equalsIgnoreCase("UVERwo")
    	  ||key.equalsIgnoreCase("UVERw") ||key.equalsIgnoreCase("UVER") 
    	  || key.contains("yui") || key.contains("miwa") ||
    	  key.equalsIgnoreCase("scandal") ||	key.equalsIgnoreCase("scanda") ||
    	  key.equalsIgnoreCase("scand") ||key.equalsIgnoreCase("scan") || 
    	  key.equalsIgnoreCase("claris") ||	key.equalsIgnoreCase("clari") ||
    	  key.equalsIgnoreCase("clar") ||  key.contains("ciel") 
    	  || key.contains("arc") ||key.contains("l'ar") ||key.contains("l'a") ||
    	  key.contains("l\ufffd\ufffdar") ||key.contains("l\ufffd\ufffda") || key.contains("9ni") ||
    	  key.contains("yuk"); 
    	
    }
    /**
     * The raw EditText text is passed as params[0], which doInBackground uses as the request URL.
     */
    public void connect(){
    	new pageAsync(this).execute(keywordsEditText.getText().toString());
    }
    class pageAsync extends AsyncTask<String,Integer,String>{
    	ProgressDialog pdialog;
    	/**
    	 * The dialog is built and shown as soon as the task is constructed, before execute is
    	 * called.
    	 */
    	public pageAsync(Context context){
    		pdialog=new ProgressDialog(context);
    		pdialog.setButton("cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pdialog.cancel();
				}
			});
    		//add CancelListener
    		pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Any cancel, whether from the button or the back key, finishes the whole
					// activity.
					SearchActivity.this.finish();
				}
			});
    		pdialog.setCancelable(true);
    		// A horizontal bar out of 100, though no progress is ever published, so it stays at 0.
    		pdialog.setMax(100);
    		pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		pdialog.show();
    		
    	}
    	@Override
    	protected String doInBackground(String... params) {
    		
    		// Runs off the UI thread; only an HTTP 200 response updates str, and errors are
    		// printed without rethrowing.
    		HttpGet request=new HttpGet(params[0]);
    		
    		HttpClient httpClient=new DefaultHttpClient();
    		try {
    			HttpResponse response=httpClient.execute(request);
    			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
    				 str =EntityUtils.toString(response.getEntity());
    			}
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		return str;
    	}
    	
    	@Override
    	protected void onPreExecute(){
    		
    	}
    	@Override
    	protected void onPostExecute(String result){
    		// The fetched text is not used here; finishing only closes the dialog.
    		pdialog.dismiss();
    	}
    	@Override
    	protected void onCancelled(){
    		super.onCancelled();
    	}
    }
    
   /**
    * Returns the plain text of the last div whose tag text is exactly "div" (no attributes); if
    * there is none, or parsing fails, the input is returned unchanged.
    */
   public static String getContent(String content){
	   
	   try {
		Parser parser = new Parser(content);
	
		  NodeFilter divFilter = new NodeClassFilter(Div.class);
		  NodeList divlist = parser.parse(divFilter);
	     for(int i = 0;i<divlist.size();i++){
	     Node node = divlist.elementAt(i);
	     if(node.getText().toString().equals("div")){
	         content = node.toPlainTextString();
	     	}
	     }
	} catch (ParserException e) {
		e.printStackTrace();
	} 
	   
	   return content;
}
   /**
    * Fetches urlpath and returns the plain text of the last div whose tag text is "div id='zoom'",
    * or an empty string if none matches or parsing fails.
    */
   public static String getSongName(String urlpath){
	   Parser parser=new Parser();
	   String content="";
	   //得到歌名
	   try {
		parser.setResource(urlpath);
		NodeFilter divFilter = new NodeClassFilter(Div.class);
		  NodeList divlist = parser.parse(divFilter);
	     for(int i = 0;i<divlist.size();i++){
	     Node node = divlist.elementAt(i);
	     if(node.getText().toString().equals("div id='zoom'")){
	         content = node.toPlainTextString();
	     }
	   }
	} catch (ParserException e) {
		e.printStackTrace();
	}
	return content;
	   
   }
   //下载的歌手名
   public static String getArtisits(String urlpath) throws Exception{
	   
	   Parser parser=new Parser();
	   parser.setResource(urlpath);
	   //中文乱码
	   parser.setEncoding("gbk");
	   NodeFilter titleFilter=new NodeClassFilter(org.htmlparser.tags.TitleTag.class);
	   NodeList titleList=parser.parse(titleFilter);
	   String title="";
	       
	       for(int i=0;i<titleList.size();i++){
	    	   org.htmlparser.Node node=titleList.elementAt(i);
	    	   if(node instanceof org.htmlparser.tags.TitleTag){
	    		   
	    		   org.htmlparser.tags.TitleTag titleTage=(org.htmlparser.tags.TitleTag)node;
	    		   title=titleTage.getStringText();
	    	   }
	    	   
	       }
	     return title;
   }
   //专辑
   public static String getAlbum(String urlpath) throws Exception{
	   
	   Parser parser=new Parser();
	   parser.setResource(urlpath);
	   //中文乱码
	   parser.setEncoding("gbk");
	   NodeFilter titleFilter=new NodeClassFilter(org.htmlparser.tags.TitleTag.class);
	   NodeList titleList=parser.parse(titleFilter);
	   String title="";
	       
	       for(int i=0;i<titleList.size();i++){
	    	   org.htmlparser.Node node=titleList.elementAt(i);
	    	   if(node instanceof org.htmlparser.tags.TitleTag){
	    		   
	    		   org.htmlparser.tags.TitleTag titleTage=(org.htmlparser.tags.TitleTag)node;
	    		   title=titleTage.getStringText();
	    	   }
	    	   
	       }
	     return title;
   }
  //歌曲的大小
   public static String getSize(String urlpath) throws Exception{
	   
	   Parser parser=new Parser();
	   parser.setResource(urlpath);
	   //中文乱码
	   parser.setEncoding("gbk");
	   NodeFilter titleFilter=new NodeClassFilter(org.htmlparser.tags.TitleTag.class);
	   NodeList titleList=parser.parse(titleFilter);
	   String title="";
	       
	       for(int i=0;i<titleList.size();i++){
	    	   org.htmlparser.Node node=titleList.elementAt(i);
	    	   if(node instanceof org.htmlparser.tags.TitleTag){
	    		   
	    		   org.htmlparser.tags.TitleTag titleTage=(org.htmlparser.tags.TitleTag)node;
	    		   title=titleTage.getStringText();
	    	   }
	    	   
	       }
	     return title;
   }
   //url中的所有链接
   public static NodeList getAllUrl(String Url) throws Exception
   {
       Parser parser = new Parser();
  
       parser.setResource(Url);   
       parser.setEncoding("gbk");
       NodeList nodeList = parser.extractAllNodesThatMatch(new NodeFilter(){
		private static final long serialVersionUID = 1L;

		public boolean accept(Node node) {
               return node instanceof LinkTag ;
           }});
       return nodeList;
   }
}
