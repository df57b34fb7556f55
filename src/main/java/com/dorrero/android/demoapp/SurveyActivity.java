/*
 * Runs a three-question multiple-choice survey, one question at a time, and hands the collected
 * ratings to the scanner singleton before closing. onCreate fills the question and choice lists,
 * binds the views and shows question 0. Checking a radio button records its 1–5 position in
 * answers at currentQuestion and reveals the next button. Tapping that button advances
 * currentQuestion and calls showQuestion, which sends all three answers and finishes the activity
 * once the index reaches 3.
 */
package com.dorrero.android.demoapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import brandmark.BrandmarkScanner;

import com.dorrero.android.brandmarkapp.R;

import java.util.ArrayList;

public class SurveyActivity extends Activity {
    /**
     * Fetched in onCreate from the application context; used only once the last question is
     * passed.
     */
    private BrandmarkScanner surveySubmitter; 
    /**
     * questions and choices are parallel: entry n of choices holds the five option labels for
     * question n, and rbdata is reused as a scratch list while building them.
     */
    private ArrayList<String> questions = new ArrayList<String>(),
                              rbdata;
    private ArrayList<ArrayList<String>> choices = new ArrayList<ArrayList<String>>();
    /**
     * currentQuestion indexes questions, choices and answers; answers holds one choice per
     * question, from 1 to 5, with 0 meaning no radio button is checked.
     */
    private int currentQuestion = 0,
                answers[] = new int[3];
    TextView questionView;
    /**
     * Button i shows label i of the current question's choices.
     */
    private RadioButton[] optionButtons = new RadioButton[5];
    RadioGroup answersGroup;
    private ImageButton nextButton;
    private ImageView pagerImage;

    private void showQuestion(int num) {
        String choice;
        
        // Index 3 is one past the last question and is reached by tapping the next button on
        // question 2.
        if (num >= 3) {
            // The button goes off with the first tap, so the answers are sent once.
            nextButton.setEnabled(false);
            surveySubmitter.sendSurveyAnswers(answers);
            finish();
        }
        else {
            // If clearing the check notifies the listener, it writes 0 for the new question and
            // shows the next button; because the button is hidden further down, it stays hidden
            // until a real choice is made.
            answersGroup.clearCheck();
            questionView.setText(questions.get(num));
            for (int i = 0; i < 5; i++) {
                choice = choices.get(num).get(i);
                // An empty label hides its button; only question 2's fifth entry is empty, so that
                // question offers four options.
                if (!choice.equals("")) {
                    optionButtons[i].setText(choice);
                }
                else {
                    optionButtons[i].setVisibility(View.INVISIBLE);
                }
            }
            nextButton.setVisibility(View.INVISIBLE);
            updatePagerImage(num);
        }
    }
    
    /**
     * Highlights the tab for the given question, and on the last one also turns the next button
     * into a finish button; any other index leaves both images as they are.
     */
    public void updatePagerImage(int currPage) {
        switch (currPage) {
        case 0:
            pagerImage.setImageResource(R.drawable.tab1s);
            break;
        case 1:
            pagerImage.setImageResource(R.drawable.tab2s);
            break;
        case 2:
            nextButton.setImageResource(R.drawable.finish);
            pagerImage.setImageResource(R.drawable.tab3s);
            break;
        }        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        surveySubmitter = BrandmarkScanner.getInstance(getApplicationContext());
        pagerImage = (ImageView) findViewById(R.id.ivPager);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pre-increment advances the index before showQuestion reads it, so later
                // checks are stored under the new question.
                showQuestion(++currentQuestion);
            }
        });
        questions.add("How would you rate this application for ease of use?");
        questions.add("How satisfied are you with the features and benefits of this application?");
        questions.add("How important do you consider using a similar mobile application in the future?");
        rbdata = new ArrayList<String>();
        rbdata.add("Excellent"); rbdata.add("Very Good"); rbdata.add("Adequate"); rbdata.add("Poor"); rbdata.add("Very Poor");
        choices.add(rbdata);
        rbdata = new ArrayList<String>();        
        rbdata.add("Very Satisfied"); rbdata.add("Satisfied"); rbdata.add("Not Sure"); rbdata.add("Not Satisfied"); rbdata.add("Extremely Not Satisfied");
        choices.add(rbdata);
        rbdata = new ArrayList<String>();
        rbdata.add("Very Important"); rbdata.add("Important"); rbdata.add("Neutral"); rbdata.add("Not Important"); rbdata.add("");
        choices.add(rbdata);
        questionView = (TextView) findViewById(R.id.tvQuestion);
        
        optionButtons[0] = (RadioButton) findViewById(R.id.rb1);
        optionButtons[1] = (RadioButton) findViewById(R.id.rb2);
        optionButtons[2] = (RadioButton) findViewById(R.id.rb3);
        optionButtons[3] = (RadioButton) findViewById(R.id.rb4);
        optionButtons[4] = (RadioButton) findViewById(R.id.rb5);
        
        answersGroup = (RadioGroup) findViewById(R.id.rgAnswers);
        answersGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int answer;

                // Maps the checked button's id to its 1-based position; for example, choosing rb3
                // on question 1 stores answers[1] = 3. Any other id, including the -1 a cleared
                // group reports, stores 0.
                switch (checkedId) {
                    case R.id.rb1:
                        answer = 1;
                        break;
                    case R.id.rb2:
                        answer = 2;
                        break;
                    case R.id.rb3:
                        answer = 3;
                        break;
                    case R.id.rb4:
                        answer = 4;
                        break;
                    case R.id.rb5:
                        answer = 5;
                        break;
                    default:
                        answer = 0;
                        break;
                }
                answers[currentQuestion] = answer;
                nextButton.setVisibility(View.VISIBLE);
            }
        });
        
        // Must run last, because it reads the lists and every view bound above.
        showQuestion(currentQuestion);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if(hasFocus) {
        // Re-applies these system UI flags every time the window gains focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                         | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    }
}
