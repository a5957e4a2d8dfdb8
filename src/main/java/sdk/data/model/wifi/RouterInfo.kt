package sdk.data.model.wifi

//******************************************************************************
// Router Info
//******************************************************************************
data class RouterInfo(
    var modelName:String?         = null,
    var manufacturer:String?      = null,
    var modelNumber:String?       = null,
    var friendlyName:String?      = null
)
