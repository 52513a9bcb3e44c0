/*
 * Renders the submit button of a geozone creation form. A click parses latitude, longitude and
 * radius from caller-owned MutableState text, then sends a CreateGeozoneRequest through
 * ManagementApiService on the given coroutine scope. Failures are written to errorMsg, and success
 * shows a toast and calls onCreated. isSubmitting disables the button until the request finishes.
 */
package dev.lanvafen.ui.management

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import dev.lanvafen.data.api.ManagementApiService
import dev.lanvafen.data.api.models.CreateGeozoneRequest
import dev.lanvafen.ui.theme.BlueAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddGeozoneDialogContent(
    private val coroutineScope: CoroutineScope,
    private val apiService: ManagementApiService,
    private val context: Context,
    private val onCreated: () -> Unit,
    private val latStr: MutableState<String>,
    private val lngStr: MutableState<String>,
    private val radiusStr: MutableState<String>,
    private val name: MutableState<String>,
    private val errorMsg: MutableState<String?>,
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {

        Button(onClick=onClick@{
            val lat = latStr.value.toDoubleOrNull()
            val lng = lngStr.value.toDoubleOrNull()
            // A blank or unparsable radius falls back to 100, so "abc" gives 100f while "250"
            // gives 250f.
            val rad = radiusStr.value.toFloatOrNull() ?: 100f
            // Invalid input returns before the coroutine is launched, so isSubmitting stays false.
            if(name.value.isBlank()||lat==null||lng==null){
              errorMsg.value="Заполните название и координаты"
              return@onClick
            }
            isSubmitting.value=true
            coroutineScope.launch {
                // Any thrown exception becomes an errorMsg text, and the finally block clears
                // isSubmitting on every path.
                try{
                  val req=CreateGeozoneRequest(name.value.trim(),lat,lng,rad)
                  val resp=apiService.createGeozone(req)
                  val body=resp.body()
                  // Both an HTTP 2xx and success == true in the body are needed, so a 200 whose
                  // body says false takes the error branch.
                  if(resp.isSuccessful&&body?.success==true){
                    Toast.makeText(context,"Объект успешно создан",Toast.LENGTH_SHORT).show()
                    onCreated()
                  }else{
                    // Falls back to the status code, so a 500 without an error message shows
                    // (500).
                    errorMsg.value=body?.error?.message?:"Ошибка создания (${resp.code()})"
                  }
                }catch(e:Exception){errorMsg.value="Ошибка сети: ${e.localizedMessage}"}
                finally{isSubmitting.value=false}
              }},
                enabled=!isSubmitting.value,
                colors=ButtonDefaults.buttonColors(containerColor=BlueAccent,contentColor=Color.White),
                content=addGeozoneButtonContent)
    }
}
