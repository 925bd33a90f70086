/*
 * Shows fixed English terms text in the layout's TextView when the activity is created. The text
 * is built in code rather than taken from string resources, so it is not translated with the app's
 * other strings.
 */
package quavero.sendfilesandapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class display_termsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_terms);
		
		// Each heading after the first starts with "\n", which puts a blank line between sections.
		String text = "Using the application:\n" +
						"By using this application, you agree to use this application in accordance with all applicable laws and you agree that you will not use this application in any illegal activity\n"+
						"\nWarranties:\n" +
						"We provide this application without any warranty of any kind, either expressed or implied\n"+
						"\nLimitation of liability:\n" +
						"We do not guarantee the accuracy or truth of the information obtained from this application\n"+
						"\nAdvertisements:\n" +
						"The application uses Google's Admob to serve advertisements. by installing or using this application, you agree to the privacy policy of Admob. You can read it at\n"+
							"https://www.google.com/intl/en/policies\n" +
							"https://www.google.com/intl/en/policies/privacy\n" +
							"https://www.google.com/intl/en/policies/privacy/partners\n" +
						"\n";

		
		
		// setText throws if the layout has no view with this id.
		TextView termsTextView = (TextView) findViewById(R.id.terms_textView15);
		termsTextView.setText(text);
	}

}
